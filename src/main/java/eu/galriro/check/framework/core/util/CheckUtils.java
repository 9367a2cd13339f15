package eu.galriro.check.framework.core.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for checks. */
public final class CheckUtils {

	/** Separator of the parts of a check identifier. */
	private static final String IDENTIFIER_SEPARATOR = "/";

	/** Not instantiable. */
	private CheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Builds the identifier of a check from its category, group and name. The
	 * identifier is unique among all checks.
	 */
	public static String buildIdentifier(String categoryName, String groupName, String checkName) {
		return categoryName + IDENTIFIER_SEPARATOR + groupName + IDENTIFIER_SEPARATOR + checkName;
	}

	/**
	 * Returns the text of a character literal token (e.g. ABAP {@code 'SYSTEM'}
	 * or {@code `SYSTEM`}) without its quotes, or {@code null} if the token is no
	 * quoted literal.
	 */
	public static String getUnquotedTextForCharacterLiteral(IToken token) {
		String text = token.getText();
		if (text.length() < 2) {
			return null;
		}
		char first = text.charAt(0);
		char last = text.charAt(text.length() - 1);
		if ((first == '\'' || first == '`' || first == '"') && first == last) {
			return text.substring(1, text.length() - 1);
		}
		return null;
	}

	/**
	 * Compiles the regular expression given as option of a check. Returns
	 * {@code null} for an empty expression.
	 *
	 * @throws CheckException
	 *             if the expression is invalid; the message names the check and
	 *             the option.
	 */
	public static Pattern compilePatternFromCheckOptionRegex(String regex, String checkName, String optionName)
			throws CheckException {
		if (StringUtils.isEmpty(regex)) {
			return null;
		}
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new CheckException("Invalid regular expression '" + regex + "' in option '" + optionName
					+ "' of check '" + checkName + "': " + e.getMessage(), e);
		}
	}
}
