/*
 * Reports CALL FUNCTION statements that name WS_QUERY or WS_EXECUTE. CallStatementCheckBase hands
 * on only call statements whose second token is FUNCTION, after storing the statement and its
 * tokens. processCallStatement then compares the unquoted third token against the fixed set of two
 * names. A finding is created on the whole statement for either name.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check for call of function WS_QUERY/WS_EXECUTE. These function modules allow
 * to execute OS commands.
 *
 */
@Check(name = "Suspicious call of function modules WS_QUERY or WS_EXECUTE", description = ""
		+ "The function modules `WS_QUERY` and `WS_EXECUTE` allow to execute on the presentation "
		+ "server. `WS_QUERY` queries the file parameters and environment variables on the presentation "
		+ "server. `WS_EXECUTE` starts a (non-SAP) program (for example, editor, table calculation, "
		+ "etc.) on the presentation server. "
		+ "Both functions are obsolete. The appropriate method from the global class "
		+ "`CL_GUI_FRONTEND_SERVICES` or the appropriate function module from function group `SFES` "
		+ "should be used instead.", groupName = "Security", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CallWsFunctionCheck extends CallStatementCheckBase {

	/** Suspicious function names. */
	private static final Set<String> SUSPICIOUS_FUNCTIONS = CollectionUtils.asHashSet("WS_QUERY", "WS_EXECUTE");

	/** {@inheritDoc} */
	@Override
	protected void processCallStatement() throws CheckException {

		// At least three tokens are needed before index 2 can be read, so shorter FUNCTION calls
		// are ignored.
		if (getCallStatmentTokens().size() < 3) {
			return;
		}

		// A name held in a variable, as in CALL FUNCTION lv_name, is not a character literal and
		// matches neither entry. The set lookup is case-sensitive.
		String function = CheckUtils.getUnquotedTextForCharacterLiteral(getCallStatmentTokens().get(2));
		if (SUSPICIOUS_FUNCTIONS.contains(function)) {
			createFinding("Call of function " + function, getCallStatement());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		// Restricts the check to CALL FUNCTION. CALL METHOD, CALL TRANSACTION and other variants
		// never reach processCallStatement.
		return typeOfsecondToken == ETokenType.FUNCTION;
	}

}
