package eu.galriro.check.framework.shallowparser.prettyprint;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Formats code of the languages with braces (e.g. minified JavaScript): one
 * statement per line, a line break after opening and around closing braces,
 * indentation by brace nesting (one tab per level). Spaces between tokens are
 * kept where the original had whitespace. Code of other languages is returned
 * unchanged.
 */
public final class PrettyPrinter {

	/** The languages formatted by brace structure. */
	private static final Set<ELanguage> BRACE_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL,
			ELanguage.JAVASCRIPT, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.KOTLIN, ELanguage.SWIFT,
			ELanguage.XTEND, ELanguage.RUST, ELanguage.PHP);

	private PrettyPrinter() {
	}

	/**
	 * Formats the code.
	 *
	 * @throws ShallowParserException
	 *             declared for formatters that parse the code; this one does not fail.
	 */
	public static String format(String code, ELanguage language) throws ShallowParserException {
		if (!BRACE_LANGUAGES.contains(language)) {
			return code;
		}
		List<IToken> tokens = ScannerUtils.getTokens(code, language);
		StringBuilder result = new StringBuilder();
		int depth = 0;
		int parenthesisDepth = 0;
		Deque<Integer> outerParenthesisDepths = new ArrayDeque<>();
		boolean lineStart = true;
		IToken previous = null;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
				if (!outerParenthesisDepths.isEmpty()) {
					parenthesisDepth = outerParenthesisDepths.pop();
				}
				if (!lineStart) {
					newLine(result);
					lineStart = true;
				}
			}
			boolean ownLine = type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE;
			if (ownLine && !lineStart) {
				newLine(result);
				lineStart = true;
			}
			if (lineStart) {
				result.append("\t".repeat(depth));
			} else if (previous != null && previous.getEndOffset() < token.getOffset()) {
				result.append(' ');
			}
			result.append(token.getText());
			lineStart = false;
			if (type == ETokenType.LPAREN) {
				parenthesisDepth++;
			} else if (type == ETokenType.RPAREN) {
				parenthesisDepth = Math.max(0, parenthesisDepth - 1);
			} else if (type == ETokenType.LBRACE) {
				depth++;
				outerParenthesisDepths.push(parenthesisDepth);
				parenthesisDepth = 0;
			}
			boolean breakAfter = type == ETokenType.LBRACE || type == ETokenType.RBRACE || ownLine
					|| type == ETokenType.END_OF_LINE_COMMENT
					|| (type == ETokenType.SEMICOLON && parenthesisDepth == 0)
					|| (type.getTokenClass() == ETokenClass.COMMENT && endsLine(code, token));
			if (breakAfter) {
				newLine(result);
				lineStart = true;
			}
			previous = token;
		}
		return result.toString();
	}

	/** Returns whether the token is followed by a line break in the code. */
	private static boolean endsLine(String code, IToken token) {
		for (int i = token.getEndOffset(); i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == '\n' || c == '\r') {
				return true;
			}
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	/** Appends a line break, removing trailing spaces. */
	private static void newLine(StringBuilder result) {
		while (result.length() > 0 && result.charAt(result.length() - 1) == ' ') {
			result.setLength(result.length() - 1);
		}
		result.append('\n');
	}
}
