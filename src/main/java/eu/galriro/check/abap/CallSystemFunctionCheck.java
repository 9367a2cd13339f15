/*
 * Reports CALL cfunc system-function calls. isTargetedCallStatement keeps call statements whose
 * second token is none of the known CALL variants, and that token is then read as the function
 * name. processCallStatement first reports dynamic names. It then applies the configured name list
 * as a blacklist or whitelist. For SYSTEM, an optional list of regular expressions for OS commands
 * can still suppress the finding.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check for calls of system functions (CALL cfunc statement).
 *
 */
@Check(name = "Suspicious usage of CALL system function", description = ""
		+ "The internal statement `CALL cfunc` executes a system function `cfunc`. Some system functions, e.g. `SYSTEM` or `ThWpInfo` allow to execute any command of the operating system and should be avoided. \n\n"
		+ "The [SXPG framework]((https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm))"
		+ "should be used instead.", groupName = "Security", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CallSystemFunctionCheck extends CallStatementCheckBase {

	/** Check name. */
	/* package */ static final String CHECK_NAME = "Suspicious usage of CALL system function";

	/** Possible instructions which follow immediately after CALL keyword. */
	private static final EnumSet<ETokenType> OTHER_CALL_TOKEN_TYPES = EnumSet.of(ETokenType.BADI,
			ETokenType.CUSTOMER_FUNCTION, ETokenType.DATABASE, ETokenType.DIALOG, ETokenType.FUNCTION,
			ETokenType.METHOD, ETokenType.SCREEN, ETokenType.SELECTION_SCREEN, ETokenType.SUBSCREEN,
			ETokenType.TRANSACTION, ETokenType.TRANSFORMATION);

	/** List of function names. */
	@CheckOption(name = CHECK_NAME + " - System function names", description = "Comma separated list of system "
			+ "function names. Depending on the blacklist/whitelist flag, this specifies the unwanted or allowed "
			+ "functions.")
	private Set<String> functionNames = new HashSet<>(CollectionUtils.asHashSet("SYSTEM", "ThWpInfo"));

	/** Indicates whether the function names should be used as whitelist. */
	@CheckOption(name = CHECK_NAME + " - Use as Whitelist", description = "If enabled, function names specify "
			+ "allowed functions, all other usages of 'CALL cfunc' are detected.")
	private boolean isWhitelist = false;

	/** Command whitelist. */
	@CheckOption(name = CHECK_NAME + " - Allowed commands in CALL 'SYSTEM'", description = "Comma separated list "
			+ "(regular expressions) for "
			+ "operating system commands which are allowed in CALL 'SYSTEM'. If system function 'SYSTEM' is "
			+ "whitelisted, this option has no effect.")
	private Set<String> osCommandWhitelist = Collections.emptySet();

	/** {@inheritDoc} */
	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		// Selection works by exclusion: any second token type outside this set counts as a system
		// function call. This includes a literal such as 'SYSTEM' or a variable.
		return OTHER_CALL_TOKEN_TYPES.contains(typeOfsecondToken) == false;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCallStatement() throws CheckException {
		// For CALL 'SYSTEM' the second token is the quoted literal, and the call yields SYSTEM
		// without quotes. A non-literal name yields null, which is handled next.
		String calledFunction = CheckUtils.getUnquotedTextForCharacterLiteral(getCallStatmentTokens().get(1));

		if (calledFunction == null) {
			// no character literal as function name, so the call is dynamic
			createFinding("Usage of `CALL cfunc` (dynamic call)", getCallStatement());
			return;
		}

		// The statement is skipped when list membership equals the mode. In blacklist mode (false)
		// unlisted names pass, and in whitelist mode (true) listed names pass. For example, in
		// blacklist mode ThWpInfo gives contains true, which differs from false, so the check goes
		// on to report it. Membership is case-sensitive.
		if (functionNames.contains(calledFunction) == isWhitelist) {
			return;
		}

		// Only SYSTEM consults the OS command whitelist. If SYSTEM is whitelisted by name, the
		// return above has already happened, so that option then has no effect.
		if (calledFunction.equals("SYSTEM") && isWhitlistedOsCommand()) {
			return;
		}

		createFinding("Usage of `CALL '" + calledFunction + "'`", getCallStatement());
	}

	/** Checks whether the os command argument matches whitlist. */
	private boolean isWhitlistedOsCommand() {
		// A null or empty command whitelist allows no command, so the finding is kept.
		if (CollectionUtils.isNullOrEmpty(osCommandWhitelist)) {
			return false;
		}

		String command = findCommand(getCallStatmentTokens());

		// A CALL 'SYSTEM' without a literal COMMAND argument, for example one passing a variable,
		// can never be whitelisted.
		if (command == null) {
			return false;
		}

		// Each entry is a regular expression that must match the whole command text through
		// String.matches, and one matching entry is enough.
		return osCommandWhitelist.stream().anyMatch(s -> command.matches(s));
	}

	/** Tries to find the COMMAND argument for CALL 'SYSTEM'. */
	private static String findCommand(UnmodifiableList<IToken> tokens) {
		// The bound size - 3 keeps i + 3 inside the list. For example, with 6 tokens i runs from 0
		// to 2, so the last window checked is tokens 2 to 5.
		for (int i = 0; i < tokens.size() - 3; i++) {
			// Looks for the sequence ID 'COMMAND' FIELD <value>. The COMMAND token is compared
			// with its quotes, in exact case.
			if (tokens.get(i).getType() == ETokenType.ID && tokens.get(i + 1).getText().equals("'COMMAND'")
					&& tokens.get(i + 2).getType() == ETokenType.FIELD) {
				// Returns the value after the first matching sequence. If that value is not a
				// character literal, the result is null and the command counts as not whitelisted.
				return CheckUtils.getUnquotedTextForCharacterLiteral(tokens.get(i + 3));
			}
		}
		return null;
	}

}
