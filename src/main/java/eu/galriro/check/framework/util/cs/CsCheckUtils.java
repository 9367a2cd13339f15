package eu.galriro.check.framework.util.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for C# checks. */
public final class CsCheckUtils {

	/** The token types after which a method name without call is passed as delegate. */
	private static final Set<ETokenType> DELEGATE_CONTEXT = Set.of(ETokenType.LPAREN, ETokenType.COMMA,
			ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.DOUBLE_ARROW, ETokenType.RETURN);

	/** Not instantiable. */
	private CsCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the expressions within the braces of the interpolated strings
	 * ({@code $"..."}) among the tokens.
	 */
	public static Stream<String> extractInterpolatedCalls(List<IToken> tokens) {
		List<String> expressions = new ArrayList<>();
		for (IToken token : tokens) {
			String text = token.getText();
			if (token.getType() != ETokenType.STRING_LITERAL || !(text.startsWith("$") || text.startsWith("@$"))) {
				continue;
			}
			int depth = 0;
			int start = -1;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '{' && i + 1 < text.length() && text.charAt(i + 1) == '{' && depth == 0) {
					// escaped brace
					i++;
				} else if (c == '{') {
					if (depth == 0) {
						start = i + 1;
					}
					depth++;
				} else if (c == '}' && depth > 0) {
					depth--;
					if (depth == 0) {
						expressions.add(text.substring(start, i));
					}
				}
			}
		}
		return expressions.stream();
	}

	/**
	 * Returns the identifier tokens that use the variable within the expressions of the interpolated
	 * strings among the tokens (empty if the variable is not used there).
	 */
	public static List<IToken> checkForVariableUseInStringInterpolation(List<IToken> tokens, String variable) {
		List<IToken> uses = new ArrayList<>();
		extractInterpolatedCalls(tokens).flatMap(CsCheckUtils::tokenizeInterpolatedCalls)
				.forEach(expressionTokens -> {
					for (IToken token : expressionTokens) {
						if (token.getType() == ETokenType.IDENTIFIER && token.getText().equals(variable)) {
							uses.add(token);
						}
					}
				});
		return uses;
	}

	/** Returns the tokens of the interpolated expression (as a stream of one token list). */
	public static Stream<List<IToken>> tokenizeInterpolatedCalls(String expression) {
		return Stream.of(ScannerUtils.getTokens(expression, ELanguage.CS));
	}

	/**
	 * Adds the method names passed as delegates (a name not followed by a
	 * parenthesis, after e.g. an opening parenthesis, comma or {@code +=}) to the
	 * called methods, with arity -1 (any arity).
	 */
	public static void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		for (int i = 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || !DELEGATE_CONTEXT.contains(tokens.get(i - 1).getType())) {
				continue;
			}
			boolean followedByCall = i + 1 < tokens.size() && (tokens.get(i + 1).getType() == ETokenType.LPAREN
					|| tokens.get(i + 1).getType() == ETokenType.DOT || tokens.get(i + 1).getType() == ETokenType.LT);
			if (!followedByCall) {
				calledMethods.add(token.getText(), -1);
			}
		}
	}

	/** Returns whether the method is a program entry point: a static method named Main. */
	public static boolean isMainMethod(ShallowEntity method) {
		return "Main".equals(method.getName()) && TokenStreamUtils.contains(method.ownStartTokens(), ETokenType.STATIC);
	}
}
