/*
 * Reports SY system fields used to steer control flow. SystemVariablesCheckBase gets the
 * comma-separated field list from getFieldsToCheck. It calls performSystemVariableCheck with a
 * token list and the index of one field occurrence. This class only adds the control-statement
 * test and the finding text.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** Check whether SAP system variables are used to control the program flow. */
@Check(name = "Control flow depending on system variable (SY-...)", description = "A system variable, e.g., "
		+ "`SY-UNAME` (user name of current user) or `SY-SYSID` (SAP system id) is misused to control the "
		+ "program flow. This should should be avoided, since it may lead to different behavior depending "
		+ "on logon data or platform.", groupName = "Security", parameters = {}, languages = ELanguage.ABAP, defaultEnablement = EFindingEnablement.RED)
public class ControlFlowDependingOnSystemVariableCheck extends SystemVariablesCheckBase {

	/** Check name. */
	/* package */ static final String CHECK_NAME = "Control flow depending on system variable (SY-...)";

	/** Comma separated list of relevant SY fields. */
	@CheckOption(name = CHECK_NAME + " - relevant system fields", description = "Fields of SY structure "
			+ "which should be searched.")
	private String fieldsToCheck = "UNAME, MANDT, SYSID, HOST, OPSYS, DBSYS";

	/** {@inheritDoc} */
	@Override
	protected String getFieldsToCheck() {
		// By default the list covers UNAME, MANDT, SYSID, HOST, OPSYS and DBSYS, and the
		// @CheckOption on the field makes it replaceable.
		return fieldsToCheck;
	}

	/** {@inheritDoc} */
	@Override
	protected void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException {
		// An occurrence outside a control statement creates no finding. The message upper-cases
		// the token text, so a token written sy-uname is reported as SY-UNAME.
		if (isInControlStatement(tokens, index)) {
			IToken token = tokens.get(index);
			createFinding("Control flow depends on system variable `" + token.getText().toUpperCase() + "`", token);
		}
	}

}
