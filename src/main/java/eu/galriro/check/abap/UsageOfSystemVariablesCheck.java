/*
 * Reports reads of chosen SY fields, by default UNAME and SYSID. The base class turns the field
 * list into a case-insensitive regex, scans the filtered tokens, and calls
 * performSystemVariableCheck for each match not preceded by TYPE or LIKE. This subclass then
 * reports the token unless it sits in a control statement and that case is set to be ignored.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Check that can find usage of specific system variables (SY-...).
 */
@Check(
		name = UsageOfSystemVariablesCheck.CHECK_NAME,
		description = "A system variable, e.g., `SY-UNAME` (user name of current user) or `SY-SYSID` (SAP system"
				+ " id) is accessed. System variables which contain user, installation or client specific values"
				+ " should be avoided, since these may lead to different behavior depending on logon data or "
				+ "platform.",
		groupName = "Security",
		parameters = {},
		languages = ELanguage.ABAP,
		defaultEnablement = EFindingEnablement.YELLOW
		)
public class UsageOfSystemVariablesCheck extends SystemVariablesCheckBase {

	/** Check name */
	static final String CHECK_NAME = "Usage of system variables (SY-...)";

	/** Comma separated list of system fields which should be checked. */
	@CheckOption(
			name = CHECK_NAME + " - relevant system fields",
			description = "Fields of SY structure which should be searched.")
	private String fieldsToCheck = "UNAME, SYSID";

	/** Whether control statements should be ignored or not. */
	@CheckOption(
			name = CHECK_NAME + " - ignore control statements",
			description = "If true, control statements are ignored (when checked with "
					+ "Control flow depending on system variable (SY-...)).")
	private boolean ignoreControlStatements = true;

	/** {@inheritDoc} */
	@Override
	protected String getFieldsToCheck() {
		// With the default value, "UNAME, SYSID" becomes the pattern (?i)sy-(UNAME|SYSID), so
		// sy-uname matches and SY-DATUM does not. A blank value leaves the base pattern, which
		// matches any SY field.
		return fieldsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException {
		// The base method scans back to the previous period, so "IF sy-uname = 'X'." is skipped
		// while "lv = sy-uname." is reported.
		if (ignoreControlStatements) {
			if (isInControlStatement(tokens, index)) {
				return;
			}
		}

		IToken token = tokens.get(index);
		// The name is upper-cased so that sy-uname and SY-UNAME yield the same message text.
		createFinding("Usage of system variable `" + token.getText().toUpperCase() + "`", token);
	}
}
