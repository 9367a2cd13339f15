/*
 * Adapts the shared hard-coded-literal check to ABAP user names. HardCodedLiteralsCheckBase calls
 * these hooks to learn which identifiers count as user-name variables, which literal pattern
 * counts as a user name, and whether every matching literal is reported. All three answers come
 * from fields that @CheckOption makes configurable. The defaults ignore SY-UNAME, accept 3 to 12
 * uppercase letters, digits or underscores, and report only in identifier context.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.HardCodedLiteralsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

/**
 * ABAP specific language check for detecting hard-coded user name.
 *
 */
@Check(name = "Hard-coded user name", description = "Hard-coded user names should be avoided, since hard-coded "
		+ "credentials like user name or password are a potential security risk. In any case it should be "
		+ "avoided that the program flow depends on the name of the currently active user.", groupName = "Security", languages = ELanguage.ABAP, defaultEnablement = EFindingEnablement.YELLOW, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AbapHardCodedUsernameCheck extends HardCodedLiteralsCheckBase {

	/** Check name. */
	/* package */ static final String CHECK_NAME = "Hard-coded user name";

	/** Option for ignoring SY-UNAME variable name. */
	@CheckOption(name = CHECK_NAME + " - Ignore in context of SY-UNAME", description = "Ignores potential "
			+ "hard-coded usernames if they are used together with SY-UNAME. Used to suppress findings which "
			+ "are already identified with checks for Usage of system variables (SY-...) or Control flow "
			+ "depending on system variable (SY-...).")
	private boolean ignoreSyUname = true;

	/** Regex for user name. */
	@CheckOption(name = CHECK_NAME + " - Restrict search to following user names", description = "Regular expressions "
			+ "to restrict search"
			+ "to typical user names - should be set to avoid false positive findings.")
	private String userNameRegex = "[A-Z0-9_]{3,12}";

	/** Whether all matching literals should be reported. */
	@CheckOption(name = CHECK_NAME + " - Report all matching literals", description = "If set, all literals "
			+ "which match the user name pattern will be reported as finding. Should be only enabled if the "
			+ "user name pattern on its own is sufficient to identify user names.")
	private boolean reportAllMatchingLiterals = false;

	/** Pattern for all identifiers which can contain user names. */
	private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("(?i).*(uname|usr|user)(.?name|.?id)?$");

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessageText() {
		return "Hard-coded username";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isMatchingIdentifier(IToken identifier) {
		String identifierText = identifier.getText();
		// With the option on, which is the default, SY-UNAME is excluded here in any letter case.
		// Its usages are left to the SY-... checks named in the option description, so they are
		// not reported twice.
		if (ignoreSyUname && identifierText.equalsIgnoreCase("sy-uname")) {
			return false;
		}
		// The pattern is case-insensitive and must match the whole text. The name has to end in
		// uname, usr or user, optionally followed by one character and name or id. For example
		// lv_user_name and USR_ID match, while username_tab does not, because tab follows name.
		return IDENTIFIER_PATTERN.matcher(identifierText).matches();
	}

	/** {@inheritDoc} */
	@Override
	protected String getLiteralRegex() {
		// The default pattern [A-Z0-9_]{3,12} itself fits ADMIN or SAP_USER1, but not AB, which is
		// too short, and not a 13-character word.
		return userNameRegex;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean findAllMatchingLiteral() {
		// Off by default. Per its option description, turning it on reports every literal matching
		// the user name pattern, so it should only be used with a narrow pattern.
		return reportAllMatchingLiterals;
	}

}
