/*
 * Reports CALL FUNCTION statements that name RFC_REMOTE_EXEC or RFC_REMOTE_PIPE as a literal.
 * CallStatementCheckBase stores each call statement and its tokens. It then hands the statement on
 * only when the second token is FUNCTION, and processCallStatement reads the third token as the
 * called name.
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
 * Check for call of function RFC_REMOTE_EXEC/RFC_REMOTE_PIPE. These function
 * modules allow to execute OS commands.
 *
 */
@Check(name = "Suspicious call of function modules RFC_REMOTE_EXEC or RFC_REMOTE_PIPE", description = ""
		+ "<p>The function modules RFC_REMOTE_EXEC and RFC_REMOTE_PIPE allow to execute operating system "
		+ "commands. In custom code, these function modules should not be used. The "
		+ "<a href=\"https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm\">SXPG "
		+ "framework</a> should be used instead.</p>", groupName = "Security", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CallRfcRemoteFunction extends CallStatementCheckBase {

	/** Suspicious function names. */
	private static final Set<String> SUSPICIOUS_FUNCTIONS = CollectionUtils.asHashSet("RFC_REMOTE_EXEC",
			"RFC_REMOTE_PIPE");

	/** {@inheritDoc} */
	@Override
	protected void processCallStatement() throws CheckException {

		// The base only guarantees two tokens, so a bare CALL FUNCTION without a name is skipped
		// here before index 2 is read.
		if (getCallStatmentTokens().size() < 3) {
			return;
		}

		// In CALL FUNCTION 'RFC_REMOTE_EXEC' the third token is the quoted name, and it is
		// returned without quotes. The set lookup is case-sensitive, so only the uppercase
		// spellings listed above match.
		String function = CheckUtils.getUnquotedTextForCharacterLiteral(getCallStatmentTokens().get(2));
		if (SUSPICIOUS_FUNCTIONS.contains(function)) {
			createFinding("Call of function " + function, getCallStatement());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		return typeOfsecondToken == ETokenType.FUNCTION;
	}

}
