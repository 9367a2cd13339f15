package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** Utilities on C preprocessing. */
public final class CPreprocessingUtils {

	/** The languages that use the C preprocessor. */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL);

	/** The conditional directives. */
	public static final Set<String> CONDITIONAL_DIRECTIVES = Set.of("if", "ifdef", "ifndef", "elif", "elifdef",
			"elifndef", "else", "endif");

	private CPreprocessingUtils() {
		// not instantiable
	}

	/** Returns whether the token is a preprocessor directive (including includes and pragmas). */
	public static boolean isPreprocessorToken(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE
				|| type == ETokenType.PRAGMA_DIRECTIVE;
	}

	/**
	 * Returns the name of the directive of a directive text (e.g. {@code define}
	 * for {@code #  define X 1}), lower case; empty for the null directive.
	 */
	public static String getDirectiveName(String directiveText) {
		int index = directiveText.indexOf('#') + 1;
		while (index < directiveText.length() && isBlank(directiveText.charAt(index))) {
			index++;
		}
		int start = index;
		while (index < directiveText.length() && Character.isJavaIdentifierPart(directiveText.charAt(index))) {
			index++;
		}
		return directiveText.substring(start, index).toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the text after the directive name, with line continuations joined
	 * and surrounding whitespace removed.
	 */
	public static String getDirectiveArgument(String directiveText) {
		String joined = directiveText.replaceAll("\\\\\\r?\\n", " ");
		int index = joined.indexOf('#') + 1;
		while (index < joined.length() && isBlank(joined.charAt(index))) {
			index++;
		}
		while (index < joined.length() && Character.isJavaIdentifierPart(joined.charAt(index))) {
			index++;
		}
		return joined.substring(index).strip();
	}

	/** Returns whether the token is a conditional directive ({@code #if}, {@code #else}, ...). */
	public static boolean isConditionalDirective(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& CONDITIONAL_DIRECTIVES.contains(getDirectiveName(token.getText()));
	}

	private static boolean isBlank(char c) {
		return c == ' ' || c == '\t';
	}
}
