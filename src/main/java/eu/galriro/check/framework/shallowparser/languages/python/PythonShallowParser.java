package eu.galriro.check.framework.shallowparser.languages.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Shallow parser for Python. The tokens are split into logical lines (a line
 * break ends a line unless it is within brackets or after a backslash;
 * semicolons separate statements of a line). A line ending with a colon opens
 * a block of the following lines that are indented deeper. Recognized are:
 * classes (TYPE {@code class}), functions and methods (METHOD
 * {@code function}, {@code method}), decorators, imports (META
 * {@code decorator}, {@code import}, {@code from}), compound statements
 * (STATEMENT with the keyword as subtype: {@code if}, {@code elif},
 * {@code else}, {@code for}, {@code while}, {@code try}, {@code except},
 * {@code finally}, {@code with}), class attributes (ATTRIBUTE
 * {@code attribute}) and simple statements.
 */
public class PythonShallowParser extends ShallowParserBase {

	/** Keywords of compound statements. */
	private static final Set<String> COMPOUND_KEYWORDS = Set.of("if", "elif", "else", "for", "while", "try",
			"except", "finally", "with", "match", "case");

	/** A logical line: token range and indentation. */
	private record Line(int start, int end, int indent) {
	}

	/** The logical lines of the tokens. */
	private List<Line> lines;

	/** {@inheritDoc} The line-end tokens are left out: the logical lines follow from the lines of the tokens. */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> allTokens) {
		return super.parseTopLevel(allTokens.stream().filter(token -> token.getType() != ETokenType.EOL).toList());
	}

	/** {@inheritDoc} */
	@Override
	protected void parse() {
		lines = splitLines();
		parseBlock(null, 0, Integer.MIN_VALUE);
	}

	/** Splits the tokens into logical lines. */
	private List<Line> splitLines() {
		List<Line> result = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < size(); i++) {
			ETokenType type = type(i);
			boolean newLine = i > start && line(i) > endLine(i - 1) && depth == 0 && !is(i - 1, ETokenType.BACKSLASH);
			if (newLine) {
				result.add(new Line(start, i, column(start)));
				start = i;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
			}
		}
		if (start < size()) {
			result.add(new Line(start, size(), column(start)));
		}
		return result;
	}

	/** Returns the line on which the token at the index ends. */
	private int endLine(int index) {
		return line(index) + (int) text(index).chars().filter(c -> c == '\n').count();
	}

	/** Returns the column of the token at the index. */
	private int column(int index) {
		IToken token = tokens.get(index);
		if (token instanceof Token scannerToken) {
			return scannerToken.getColumn();
		}
		return 0;
	}

	/**
	 * Parses the lines starting at the given line index that are indented deeper
	 * than the given indentation; returns the index of the first line after
	 * them.
	 */
	private int parseBlock(ShallowEntity parent, int firstLine, int parentIndent) {
		int lineIndex = firstLine;
		int blockIndent = -1;
		while (lineIndex < lines.size()) {
			Line current = lines.get(lineIndex);
			if (current.indent() <= parentIndent || (blockIndent >= 0 && current.indent() < blockIndent)) {
				break;
			}
			if (blockIndent < 0) {
				blockIndent = current.indent();
			}
			lineIndex = parseLine(parent, lineIndex);
		}
		return lineIndex;
	}

	/** Parses the logical line at the index (with its block); returns the index of the next line. */
	private int parseLine(ShallowEntity parent, int lineIndex) {
		Line current = lines.get(lineIndex);
		int blockColon = blockColon(current);
		if (blockColon < 0) {
			parseSimpleStatements(parent, current.start(), current.end());
			return lineIndex + 1;
		}
		ShallowEntity entity = createCompound(parent, current.start());
		add(parent, entity);
		if (blockColon + 1 < current.end()) {
			// body on the same line: if x: return y
			parseSimpleStatements(entity, blockColon + 1, current.end());
			entity.setEndTokenIndex(current.end());
			return lineIndex + 1;
		}
		int next = parseBlock(entity, lineIndex + 1, current.indent());
		entity.setEndTokenIndex(next > lineIndex + 1 ? lines.get(next - 1).end() : current.end());
		return next;
	}

	/**
	 * Returns the index of the colon that opens a block if the line is a
	 * compound statement, class or function header, else -1.
	 */
	private int blockColon(Line current) {
		int start = current.start();
		while (is(start, ETokenType.ASYNC) || lowerText(start).equals("async")) {
			start++;
		}
		String word = text(start);
		if (!COMPOUND_KEYWORDS.contains(word) && !word.equals("def") && !word.equals("class")) {
			return -1;
		}
		if ((word.equals("match") || word.equals("case")) && is(start + 1, ETokenType.EQ, ETokenType.DOT,
				ETokenType.LPAREN) && !lineEndsWithColon(current)) {
			return -1;
		}
		int depth = 0;
		for (int i = start; i < current.end(); i++) {
			ETokenType type = type(i);
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.LAMBDA) {
				// the colon of a lambda does not open a block
				depth++;
			} else if (type == ETokenType.COLON && depth == 0) {
				return i;
			} else if (type == ETokenType.COLON && depth > 0 && lambdaPending(start, i)) {
				depth--;
			}
		}
		return -1;
	}

	/** Returns whether the line ends with a colon. */
	private boolean lineEndsWithColon(Line current) {
		return is(current.end() - 1, ETokenType.COLON);
	}

	/** Returns whether an unclosed lambda precedes the colon at the index (within the range). */
	private boolean lambdaPending(int start, int colon) {
		int lambdas = 0;
		int colons = 0;
		for (int i = start; i < colon; i++) {
			if (is(i, ETokenType.LAMBDA)) {
				lambdas++;
			} else if (is(i, ETokenType.COLON)) {
				colons++;
			}
		}
		return lambdas > colons;
	}

	/** Creates the entity for a class, function or compound statement header starting at the index. */
	private ShallowEntity createCompound(ShallowEntity parent, int start) {
		int keyword = start;
		while (lowerText(keyword).equals("async")) {
			keyword++;
		}
		String word = text(keyword);
		if (word.equals("class")) {
			return create(EShallowEntityType.TYPE, "class", text(keyword + 1), start);
		}
		if (word.equals("def")) {
			String subtype = parent != null && parent.getType() == EShallowEntityType.TYPE ? "method" : "function";
			return create(EShallowEntityType.METHOD, subtype, text(keyword + 1), start);
		}
		return create(EShallowEntityType.STATEMENT, word, word, start);
	}

	/** Parses the simple statements (separated by semicolons) in the given range. */
	private void parseSimpleStatements(ShallowEntity parent, int start, int end) {
		int statementStart = start;
		for (int i = start; i <= end; i++) {
			if (i == end || is(i, ETokenType.SEMICOLON)) {
				int statementEnd = i < end ? i + 1 : end;
				if (statementStart < i) {
					ShallowEntity statement = createSimple(parent, statementStart, i);
					statement.setEndTokenIndex(statementEnd);
					add(parent, statement);
				}
				statementStart = i + 1;
			}
		}
	}

	/** Creates the entity of a simple statement in the given range (without semicolon). */
	private ShallowEntity createSimple(ShallowEntity parent, int start, int end) {
		ETokenType type = type(start);
		if (type == ETokenType.AT_OPERATOR) {
			return create(EShallowEntityType.META, "decorator", concat(start + 1, end), start);
		}
		if (type == ETokenType.IMPORT) {
			return create(EShallowEntityType.META, "import", concat(start + 1, end), start);
		}
		if (type == ETokenType.FROM && containsType(start, end, ETokenType.IMPORT)) {
			return create(EShallowEntityType.META, "from", text(start + 1), start);
		}
		int assignment = firstTopLevel(start, end, ETokenType.EQ);
		if (parent != null && parent.getType() == EShallowEntityType.TYPE && assignment > start) {
			return create(EShallowEntityType.ATTRIBUTE, "attribute", text(start), start);
		}
		return create(EShallowEntityType.STATEMENT, "simple statement", text(start), start);
	}

	/** Returns whether a token of the type lies in the range. */
	private boolean containsType(int start, int end, ETokenType type) {
		for (int i = start; i < end; i++) {
			if (is(i, type)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the index of the first token of the type not nested in brackets within the range, or -1. */
	private int firstTopLevel(int start, int end, ETokenType type) {
		int depth = 0;
		for (int i = start; i < end; i++) {
			if (is(i, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
				depth++;
			} else if (is(i, ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE)) {
				depth--;
			} else if (depth == 0 && is(i, type)) {
				return i;
			}
		}
		return -1;
	}
}
