package eu.galriro.check.framework.scanner;

import java.util.Locale;

/**
 * A scanner driven by the lexical rules of a {@link ScannerSpec}: it skips
 * whitespace and produces comments, strings, numbers, words (keywords or
 * identifiers) and operators (longest match), with the special cases of a few
 * languages (ABAP comment lines and pragmas, COBOL columns, MATLAB transposes,
 * JavaScript regular expressions, C preprocessor lines, Python doc-strings). Line numbers are
 * 0-based.
 */
/* package */ final class TableScanner implements IScanner {

	/** The rules of the language. */
	private final ScannerSpec spec;

	/** The language of the tokens. */
	private final ELanguage language;

	/** The scanned text. */
	private final String text;

	/** The origin id of the tokens. */
	private final String originId;

	/** The current position. */
	private int position;

	/** The line (0-based) of the current position. */
	private int line;

	/** The offset where the current line starts. */
	private int lineStart;

	/** The last token produced, null at the start. */
	private IToken lastToken;

	/** The depth of open brackets and parentheses (MATLAB array separators, Python doc-strings and line ends). */
	private int bracketDepth;

	/** Constructor. */
	TableScanner(ScannerSpec spec, ELanguage language, String text, String originId) {
		this.spec = spec;
		this.language = language;
		this.text = text;
		this.originId = originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken getNextToken() throws ScannerException {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n' || c == '\r') {
				int start = position;
				advanceTo(position + (c == '\r' && peek(1) == '\n' ? 2 : 1));
				// a Python line end within brackets or after a backslash continues the logical line
				if (spec.eolTokens && lastToken != null && lastToken.getType() != ETokenType.EOL
						&& !(spec.docStrings && (bracketDepth > 0 || lastToken.getType() == ETokenType.BACKSLASH))) {
					return token(ETokenType.EOL, start, position, line - 1);
				}
				continue;
			}
			if (position == lineStart && (spec.cobol || spec.abap || spec.matlab)) {
				IToken lineToken = scanLineStart();
				if (lineToken != null) {
					return lineToken;
				}
				if (position != lineStart) {
					continue;
				}
			}
			if (Character.isWhitespace(c)) {
				advanceTo(position + 1);
				continue;
			}
			if (spec.lineContinuation != null && skipLineContinuation()) {
				continue;
			}
			if (spec.text || spec.javadoc) {
				return scanWord();
			}
			return scanToken(c);
		}
		return null;
	}

	/** Scans the token starting with the given character at the current position. */
	private IToken scanToken(char c) throws ScannerException {
		int start = position;
		if (spec.docLineComment != null && startsWith(spec.docLineComment)) {
			return toLineEnd(ETokenType.DOCUMENTATION_COMMENT, start);
		}
		for (int i = 0; i < spec.blockComments.size(); i += 2) {
			if (startsWith(spec.blockComments.get(i))) {
				return scanBlockComment(spec.blockComments.get(i), spec.blockComments.get(i + 1));
			}
		}
		for (String lineComment : spec.lineComments) {
			if (startsWith(lineComment)) {
				return toLineEnd(ETokenType.END_OF_LINE_COMMENT, start);
			}
		}
		if (c == '#' && spec.preprocessorLines && onlyWhitespaceBefore(start)) {
			return scanPreprocessorLine();
		}
		if (spec.abap && startsWith("##")) {
			int end = skipWordChars(start + 2);
			return consume(ETokenType.PRAGMA_DIRECTIVE, end);
		}
		if (spec.tripleQuotes && (startsWith("\"\"\"") || startsWith("'''"))) {
			return scanTripleQuoted(start, text.substring(start, start + 3));
		}
		if (isQuote(c)) {
			return scanQuoted(start, start);
		}
		if (c == spec.templateQuote && spec.templateQuote != 0) {
			return scanTemplate(start);
		}
		for (String prefix : spec.stringPrefixes) {
			if (!Character.isLetter(prefix.charAt(0)) && text.startsWith(prefix, start)
					&& isQuote(peekAt(start + prefix.length()))) {
				return scanQuoted(start, start + prefix.length());
			}
		}
		if (isWordStart(c) || (spec.abap && c == '<' && isFieldSymbolStart())) {
			return scanIdentifierOrKeyword(start);
		}
		if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)) && !spec.abap && !spec.cobol)) {
			return scanNumber(start);
		}
		if (c == '@' && spec.pointerArrow && Character.isLetter(peek(1))) {
			int end = skipWordChars(start + 1);
			ETokenType keyword = spec.getKeyword(text.substring(start, end));
			return consume(keyword != null ? keyword : ETokenType.IDENTIFIER, end);
		}
		if (c == '/' && spec.regexLiterals && regexMayStart()) {
			return scanRegex(start);
		}
		if (spec.matlab && c == '\'' && isTransposeContext()) {
			return consume(ETokenType.TRANSPOSE, start + 1);
		}
		return scanOperator(start, c);
	}

	/**
	 * Handles the start of a line for the line-oriented languages: COBOL
	 * sequence and indicator columns, ABAP comment lines, MATLAB block comments.
	 * Returns a comment token or null (the position may have moved).
	 */
	private IToken scanLineStart() {
		int lineEnd = findLineEnd(position);
		String lineText = text.substring(position, lineEnd);
		if (spec.abap && lineText.startsWith("*")) {
			return toLineEnd(ETokenType.END_OF_LINE_COMMENT, position);
		}
		if (spec.matlab && lineText.strip().equals("%{")) {
			int start = position;
			int end = text.indexOf("%}", lineEnd);
			end = end < 0 ? text.length() : findLineEnd(end);
			return consume(ETokenType.TRADITIONAL_COMMENT, end, start);
		}
		if (spec.cobol && lineText.length() >= 7 && lineText.substring(0, 6).matches("[0-9 ]*")) {
			char indicator = lineText.charAt(6);
			if (indicator == '*' || indicator == '/') {
				advanceTo(position + 6);
				return toLineEnd(ETokenType.END_OF_LINE_COMMENT, position);
			}
			advanceTo(position + 7);
		}
		return null;
	}

	/** Skips a line continuation and the following line end; returns whether one was found. */
	private boolean skipLineContinuation() {
		String continuation = spec.lineContinuation;
		int start = position;
		if (continuation.startsWith(" ")) {
			// e.g. VB " _": the blank was already skipped, so match from the character
			continuation = continuation.substring(1);
			if (start == 0 || !Character.isWhitespace(text.charAt(start - 1))) {
				return false;
			}
		}
		if (!startsWith(continuation)) {
			return false;
		}
		int lineEnd = findLineEnd(start + continuation.length());
		if (!spec.matlab && !text.substring(start + continuation.length(), lineEnd).isBlank()) {
			return false;
		}
		advanceTo(lineEnd);
		if (position < text.length()) {
			advanceTo(position + (text.charAt(position) == '\r' && peek(1) == '\n' ? 2 : 1));
		}
		return true;
	}

	/** Scans a word of plain text or of Javadoc content. */
	private IToken scanWord() {
		int start = position;
		if (spec.javadoc && text.charAt(start) == '}') {
			return consume(ETokenType.RBRACE, start + 1);
		}
		if (spec.javadoc && text.charAt(start) == '{' && !text.startsWith("{@", start)) {
			return consume(ETokenType.LBRACE, start + 1);
		}
		int end = start;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))
				&& !(spec.javadoc && end > start && (text.charAt(end) == '{' || text.charAt(end) == '}'))) {
			end++;
		}
		ETokenType type = ETokenType.WORD;
		if (spec.javadoc && text.startsWith("{@", start)) {
			type = ETokenType.JAVADOC_INLINE_TAG;
			end = Math.min(end, skipWordChars(start + 2));
		} else if (spec.javadoc && text.charAt(start) == '@' && end > start + 1
				&& Character.isLetter(text.charAt(start + 1))) {
			type = ETokenType.JAVADOC_TAG;
		}
		return consume(type, end);
	}

	/** Scans a block comment with the given delimiters. */
	private IToken scanBlockComment(String open, String close) {
		int start = position;
		ETokenType type = spec.docBlockComment != null && startsWith(spec.docBlockComment)
				&& !startsWith(spec.docBlockComment + "/") ? ETokenType.DOCUMENTATION_COMMENT
						: ETokenType.TRADITIONAL_COMMENT;
		int depth = 1;
		int index = start + open.length();
		while (index < text.length() && depth > 0) {
			if (text.startsWith(close, index)) {
				depth--;
				index += close.length();
			} else if (spec.nestedBlockComments && text.startsWith(open, index)) {
				depth++;
				index += open.length();
			} else {
				index++;
			}
		}
		return consume(type, index);
	}

	/** Scans a preprocessor line, including continuation lines ending with a backslash. */
	private IToken scanPreprocessorLine() {
		int start = position;
		int end = start;
		while (true) {
			end = findLineEnd(end);
			if (end > start && text.charAt(end - 1) == '\\' && end < text.length()) {
				end += text.charAt(end) == '\r' && peekAt(end + 1) == '\n' ? 2 : 1;
				continue;
			}
			break;
		}
		String directive = text.substring(start + 1, end).strip().toLowerCase(Locale.ROOT);
		ETokenType type = ETokenType.PREPROCESSOR_DIRECTIVE;
		if (directive.startsWith("include") || directive.startsWith("import")) {
			type = ETokenType.PREPROCESSOR_INCLUDE;
		} else if (directive.startsWith("pragma")) {
			type = ETokenType.PRAGMA_DIRECTIVE;
		}
		return consume(type, end);
	}

	/** Scans a string or character literal whose quote is at the given offset. */
	private IToken scanQuoted(int start, int quoteOffset) {
		char quote = text.charAt(quoteOffset);
		String prefix = text.substring(start, quoteOffset).toLowerCase(Locale.ROOT);
		boolean verbatim = (prefix.contains("@") && !spec.pointerArrow) || (spec.pointerArrow && prefix.endsWith("r"));
		if (spec.pointerArrow && prefix.endsWith("r")) {
			// C++ raw string R"delimiter( ... )delimiter"
			int open = text.indexOf('(', quoteOffset);
			if (open > 0) {
				String closing = ")" + text.substring(quoteOffset + 1, open) + "\"";
				int close = text.indexOf(closing, open);
				return consume(ETokenType.STRING_LITERAL, close < 0 ? text.length() : close + closing.length());
			}
		}
		boolean backslash = spec.backslashEscapes && !verbatim;
		boolean doubled = spec.doubledQuoteEscapes || verbatim;
		int index = quoteOffset + 1;
		while (index < text.length()) {
			char c = text.charAt(index);
			if (backslash && c == '\\') {
				index += 2;
				continue;
			}
			if (c == quote) {
				if (doubled && index + 1 < text.length() && text.charAt(index + 1) == quote) {
					index += 2;
					continue;
				}
				index++;
				break;
			}
			if ((c == '\n' || c == '\r') && !verbatim) {
				// unterminated: the literal ends at the line end
				break;
			}
			index++;
		}
		ETokenType type = ETokenType.STRING_LITERAL;
		if (quote == spec.charQuote) {
			type = ETokenType.CHARACTER_LITERAL;
		} else if (quote == '"' && spec.doubleQuotedIdentifiers) {
			type = ETokenType.IDENTIFIER;
		}
		return consume(type, Math.min(index, text.length()));
	}

	/** Scans a triple-quoted string starting at the given offset (after an optional prefix). */
	private IToken scanTripleQuoted(int start, String quotes) {
		int quoteStart = start;
		while (!text.startsWith(quotes, quoteStart)) {
			quoteStart++;
		}
		int index = quoteStart + 3;
		while (index < text.length() && !text.startsWith(quotes, index)) {
			index += text.charAt(index) == '\\' ? 2 : 1;
		}
		int end = Math.min(text.length(), index + 3);
		return consume(isDocString(start, end) ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.STRING_LITERAL, end);
	}

	/**
	 * Returns whether the string from start to end stands as a statement of its own (a doc-string): alone on its
	 * lines, outside brackets and not continuing the previous line.
	 */
	private boolean isDocString(int start, int end) {
		String rest = text.substring(end, findLineEnd(end)).strip();
		return spec.docStrings && bracketDepth == 0 && onlyWhitespaceBefore(start)
				&& (rest.isEmpty() || rest.startsWith("#"))
				&& (lastToken == null || lastToken.getType() != ETokenType.BACKSLASH);
	}

	/** Scans a template literal (JavaScript back-ticks, ABAP string templates). */
	private IToken scanTemplate(int start) {
		char quote = text.charAt(start);
		int braceDepth = 0;
		int index = start + 1;
		while (index < text.length()) {
			char c = text.charAt(index);
			if (c == '\\') {
				index += 2;
				continue;
			}
			if (c == '{') {
				braceDepth++;
			} else if (c == '}' && braceDepth > 0) {
				braceDepth--;
			} else if (c == quote && braceDepth == 0) {
				index++;
				break;
			}
			index++;
		}
		return consume(spec.abap ? ETokenType.STRING_LITERAL : ETokenType.TEMPLATE_LITERAL,
				Math.min(index, text.length()));
	}

	/** Scans a regular expression literal. */
	private IToken scanRegex(int start) {
		int index = start + 1;
		boolean inClass = false;
		while (index < text.length()) {
			char c = text.charAt(index);
			if (c == '\\') {
				index += 2;
				continue;
			}
			if (c == '\n' || c == '\r') {
				break;
			}
			if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '/' && !inClass) {
				index = skipWordChars(index + 1);
				break;
			}
			index++;
		}
		return consume(ETokenType.REGEX_LITERAL, Math.min(index, text.length()));
	}

	/** Scans a word; it becomes a keyword, a prefixed string or an identifier. */
	private IToken scanIdentifierOrKeyword(int start) {
		int end;
		if (text.charAt(start) == '<') {
			// ABAP field symbol <name>
			end = text.indexOf('>', start) + 1;
		} else {
			end = skipWordChars(start);
		}
		if (spec.hyphenatedWords) {
			while (end + 1 < text.length() && (text.charAt(end) == '-' || (spec.abap && text.charAt(end) == '~'))
					&& isWordChar(text.charAt(end + 1))) {
				end = skipWordChars(end + 1);
			}
		}
		String word = text.substring(start, end);
		if (end < text.length() && isQuote(text.charAt(end))
				&& spec.stringPrefixes.contains(word.toLowerCase(Locale.ROOT))) {
			if (spec.tripleQuotes && (text.startsWith("\"\"\"", end) || text.startsWith("'''", end))) {
				return scanTripleQuoted(start, text.substring(end, end + 3));
			}
			return scanQuoted(start, end);
		}
		ETokenType type = spec.getKeyword(word);
		if (type == null) {
			type = ETokenType.IDENTIFIER;
		} else if (spec.java && type == ETokenType.CLASS && lastToken != null
				&& lastToken.getType() == ETokenType.DOT) {
			type = ETokenType.CLASS_LITERAL;
		} else if (lastToken != null && (lastToken.getType() == ETokenType.DOT
				|| lastToken.getType() == ETokenType.POINTERTO) && !spec.caseInsensitive && !spec.java) {
			// member names after a dot are identifiers even if they look like keywords
			type = ETokenType.IDENTIFIER;
		}
		return consume(type, end);
	}

	/** Scans a number literal. */
	private IToken scanNumber(int start) {
		if (spec.pythonNumbers) {
			return scanPythonNumber(start);
		}
		int index = start;
		boolean floating = false;
		boolean hex = false;
		if (text.charAt(index) == '0' && (peekAt(index + 1) == 'x' || peekAt(index + 1) == 'X'
				|| peekAt(index + 1) == 'b' || peekAt(index + 1) == 'B')) {
			hex = true;
			index += 2;
		}
		while (index < text.length()) {
			char c = text.charAt(index);
			if (Character.isLetterOrDigit(c) || c == '_') {
				if (!hex && (c == 'e' || c == 'E') && (peekAt(index + 1) == '+' || peekAt(index + 1) == '-')) {
					floating = true;
					index += 2;
					continue;
				}
				if (!hex && (c == 'e' || c == 'E' || c == 'f' || c == 'F' || c == 'd' || c == 'D')
						&& !spec.abap && !spec.cobol) {
					floating = true;
				}
				index++;
			} else if (c == '.' && !floating && !spec.abap && Character.isDigit(peekAt(index + 1))) {
				floating = true;
				index++;
			} else if (c == '.' && !floating && !spec.abap && !spec.cobol && !hex
					&& !Character.isLetter(peekAt(index + 1)) && peekAt(index + 1) != '.') {
				// e.g. "1." in C or Python
				floating = true;
				index++;
			} else {
				break;
			}
		}
		return consume(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, index);
	}

	/** Scans an operator or delimiter (longest match); unknown characters are reported. */
	private IToken scanOperator(int start, char c) throws ScannerException {
		for (int length = Math.min(spec.maxOperatorLength, text.length() - start); length > 0; length--) {
			ETokenType type = spec.operators.get(text.substring(start, start + length));
			if (type != null) {
				if (spec.matlab || spec.docStrings) {
					type = adjustMatlabOperator(type);
				}
				return consume(type, start + length);
			}
		}
		advanceTo(start + 1);
		throw new ScannerException("Unexpected character '" + c + "'", start, line);
	}

	/** Tracks brackets (MATLAB, Python doc-strings) and makes commas within them MATLAB array separators. */
	private ETokenType adjustMatlabOperator(ETokenType type) {
		switch (type) {
		case LPAREN:
		case LBRACK:
		case LBRACE:
			bracketDepth++;
			return type;
		case RPAREN:
		case RBRACK:
		case RBRACE:
			bracketDepth = Math.max(0, bracketDepth - 1);
			return type;
		case COMMA:
			return bracketDepth > 0 && spec.matlab ? ETokenType.ARRAY_SEPARATOR : type;
		default:
			return type;
		}
	}

	/** Returns whether a quote at the current position is a MATLAB transpose. */
	private boolean isTransposeContext() {
		if (lastToken == null || position == 0 || Character.isWhitespace(text.charAt(position - 1))) {
			return false;
		}
		ETokenType type = lastToken.getType();
		return type == ETokenType.IDENTIFIER || type == ETokenType.RPAREN || type == ETokenType.RBRACK
				|| type == ETokenType.RBRACE || type == ETokenType.INTEGER_LITERAL
				|| type == ETokenType.FLOATING_POINT_LITERAL || type == ETokenType.TRANSPOSE
				|| type == ETokenType.END;
	}

	/** Returns whether a slash at the current position starts a regular expression. */
	private boolean regexMayStart() {
		if (peek(1) == '/' || peek(1) == '*') {
			return false;
		}
		if (lastToken == null) {
			return true;
		}
		ETokenType type = lastToken.getType();
		if (type == ETokenType.RETURN || type == ETokenType.TYPEOF || type == ETokenType.CASE
				|| type == ETokenType.IN || type == ETokenType.DELETE || type == ETokenType.VOID) {
			return true;
		}
		ETokenType.ETokenClass tokenClass = type.getTokenClass();
		return (tokenClass == ETokenType.ETokenClass.OPERATOR || tokenClass == ETokenType.ETokenClass.DELIMITER)
				&& type != ETokenType.RPAREN && type != ETokenType.RBRACK && type != ETokenType.RBRACE
				&& type != ETokenType.PLUSPLUS && type != ETokenType.MINUSMINUS;
	}

	/** Returns whether a {@code <} at the current position starts an ABAP field symbol. */
	private boolean isFieldSymbolStart() {
		int close = text.indexOf('>', position);
		if (close < 0 || close == position + 1) {
			return false;
		}
		for (int i = position + 1; i < close; i++) {
			if (!isWordChar(text.charAt(i))) {
				return false;
			}
		}
		return isWordStart(text.charAt(position + 1));
	}

	/** Returns whether the character is a quote of a string or character literal. */
	private boolean isQuote(char c) {
		return spec.stringQuotes.indexOf(c) >= 0 || (c == spec.charQuote && spec.charQuote != 0)
				|| (c == '"' && spec.doubleQuotedIdentifiers);
	}

	/** Returns whether the character may start a word. */
	private boolean isWordStart(char c) {
		return Character.isLetter(c) || c == '_' || spec.identifierStartChars.indexOf(c) >= 0;
	}

	/** Returns whether the character may be part of a word. */
	private boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || spec.identifierChars.indexOf(c) >= 0;
	}

	/** Returns the offset after the word characters starting at the given offset. */
	private int skipWordChars(int from) {
		int index = from;
		while (index < text.length() && isWordChar(text.charAt(index))) {
			index++;
		}
		return index;
	}

	/** Returns whether only whitespace precedes the given offset on its line. */
	private boolean onlyWhitespaceBefore(int offset) {
		return text.substring(lineStart, offset).isBlank();
	}

	/** Returns whether the text at the current position starts with the given string. */
	private boolean startsWith(String prefix) {
		if (spec.caseInsensitive) {
			return text.regionMatches(true, position, prefix, 0, prefix.length());
		}
		return text.startsWith(prefix, position);
	}

	/** Returns the offset of the line end (or text end) at or after the given offset. */
	private int findLineEnd(int from) {
		int index = from;
		while (index < text.length() && text.charAt(index) != '\n' && text.charAt(index) != '\r') {
			index++;
		}
		return index;
	}

	/** Returns the character at the given distance from the current position, or 0. */
	private char peek(int distance) {
		return peekAt(position + distance);
	}

	/** Returns the character at the given offset, or 0 outside the text. */
	private char peekAt(int offset) {
		if (offset < 0 || offset >= text.length()) {
			return 0;
		}
		return text.charAt(offset);
	}

	/** Creates a token from the given start to the end of its line. */
	private IToken toLineEnd(ETokenType type, int start) {
		return consume(type, findLineEnd(start), start);
	}

	/** Creates a token from the current position to the given end and moves there. */
	private IToken consume(ETokenType type, int end) {
		return consume(type, end, position);
	}

	/** Creates a token from the given start to the given end and moves to the end. */
	private IToken consume(ETokenType type, int end, int start) {
		int startLine = line;
		advanceTo(end);
		IToken token = token(type, start, end, startLine);
		lastToken = token;
		return token;
	}

	/** Creates a token. */
	private IToken token(ETokenType type, int start, int end, int tokenLine) {
		int column = start - text.lastIndexOf('\n', start - 1) - 1;
		IToken token = new Token(type, start, end, text.substring(start, end), tokenLine, column, originId,
				language);
		lastToken = token;
		return token;
	}

	/** Moves the position forward to the given offset, counting lines. */
	private void advanceTo(int target) {
		int end = Math.min(target, text.length());
		for (int i = position; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				line++;
				lineStart = i + 1;
			}
		}
		position = end;
	}

	/**
	 * Scans a number by the Python 3 grammar: {@code 0x}/{@code 0o}/{@code 0b}
	 * integers, decimal integers (a decimal integer with leading zeros ends after
	 * the zeros, so Python 2 octals like {@code 0777} are two tokens), floats and
	 * imaginary numbers ({@code j}). A Python 2 {@code L} suffix is not part of
	 * the number.
	 */
	private IToken scanPythonNumber(int start) {
		int index = start;
		char second = Character.toLowerCase(peekAt(start + 1));
		if (text.charAt(start) == '0' && (second == 'x' || second == 'o' || second == 'b')) {
			index += 2;
			while (index < text.length() && (Character.digit(text.charAt(index), 16) >= 0 || text.charAt(index) == '_')) {
				index++;
			}
			return consume(ETokenType.INTEGER_LITERAL, index);
		}
		index = skipDigits(index);
		boolean floating = false;
		if (peekAt(index) == '.' && !Character.isLetter(peekAt(index + 1)) && peekAt(index + 1) != '.') {
			floating = true;
			index = skipDigits(index + 1);
		}
		char exponent = peekAt(index);
		if ((exponent == 'e' || exponent == 'E') && (Character.isDigit(peekAt(index + 1))
				|| ((peekAt(index + 1) == '+' || peekAt(index + 1) == '-') && Character.isDigit(peekAt(index + 2))))) {
			floating = true;
			index = skipDigits(index + 2);
		}
		if (peekAt(index) == 'j' || peekAt(index) == 'J') {
			return consume(ETokenType.FLOATING_POINT_LITERAL, index + 1);
		}
		if (floating) {
			return consume(ETokenType.FLOATING_POINT_LITERAL, index);
		}
		if (text.charAt(start) == '0') {
			// leading zeros: only the zeros form the number
			index = start;
			while (index < text.length() && (text.charAt(index) == '0' || text.charAt(index) == '_')) {
				index++;
			}
		}
		return consume(ETokenType.INTEGER_LITERAL, index);
	}

	/** Returns the index after the digits and underscores starting at the index. */
	private int skipDigits(int index) {
		while (index < text.length() && (Character.isDigit(text.charAt(index)) || text.charAt(index) == '_')) {
			index++;
		}
		return index;
	}
}
