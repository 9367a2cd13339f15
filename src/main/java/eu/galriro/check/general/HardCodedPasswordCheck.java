/*
 * Adapts `HardCodedLiteralsCheckBase` to passwords by supplying three answers. The first is which
 * identifier names may hold a password, fixed by `IDENTIFIER_PATTERN`. The second is the regex a
 * literal must fit, taken from the `passwordRegex` option. The third is the finding text.
 */
package eu.galriro.check.general;

import eu.galriro.check.base.HardCodedLiteralsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

/**
 * This is the check for hard-coded passwords.
 *
 */
@Check(name = HardCodedPasswordCheck.CHECK_NAME, description = "Hard-coded passwords should be avoided, since hard-coded credentials like user name or password "
		+ "are a potential security risk. Anybody who has access to the source code "
		+ "(regardless if on the development or production system) would be able to read the password.", groupName = "Security", languages = {
				ELanguage.ABAP, ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.GOSU, ELanguage.GROOVY,
				ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.RUST, ELanguage.XTEND, ELanguage.SWIFT,
				ELanguage.PHP, ELanguage.VB, ELanguage.PYTHON }, defaultEnablement = EFindingEnablement.YELLOW, parameters = {
						ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class HardCodedPasswordCheck extends HardCodedLiteralsCheckBase {

	/** The name of this check. */
	/* package */ static final String CHECK_NAME = "Hard-coded password";

	/** Regular expressions for password rule which must match. */
	@CheckOption(name = CHECK_NAME + " - Restrict to password rule", description = "Regular expressions for password rule which must match, "
			+ "e.g. \'^(?=.*[A-Za-z])(?=.*\\d)\\S{8,}$\' for 'at least one alphabet letter, at least one digit, no white spaces and minimum length of 5 characters\'.")
	private String passwordRegex = "^(?=.*[A-Za-z])(?=.*\\d)\\S{5,}$";

	/** Pattern to match name of identifiers which can hold passwords */
	private static final Pattern IDENTIFIER_PATTERN = Pattern
			.compile("(?i).*(pass.?word|pwd|passwd|auth.*token|passwort|kennwort).*");

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessageText() {
		// The message is fixed and never includes the identifier or the literal, so the value
		// itself does not show up in the finding.
		return "Hard-coded password";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isMatchingIdentifier(IToken identifier) {
		// With `(?i)` and the leading and trailing `.*`, `matches()` accepts the keyword anywhere
		// in the name, in any case. Examples are `userPassword`, `DB_PWD`, `pass_word` (through
		// `pass.?word`) and `authRefreshToken` (through `auth.*token`).
		return IDENTIFIER_PATTERN.matcher(identifier.getText()).matches();
	}

	/** {@inheritDoc} */
	@Override
	protected String getLiteralRegex() {
		// Under the default, `abc12` fits: it has a letter and a digit, no whitespace, and five
		// characters. `abcde` has no digit and `ab 12` contains a space, so neither fits. A
		// configured option value replaces the default entirely.
		return passwordRegex;
	}

}
