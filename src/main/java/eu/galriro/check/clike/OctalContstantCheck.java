/*
 * Flags integer literals written with a leading zero followed by a nonzero digit, which C-like
 * languages read as octal. isValidToken decides which tokens pass, and getFindingMessage words the
 * report for a token that does not.
 */
package eu.galriro.check.clike;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

@Check(name = "Octal constant usage", description = "Usage of octal constants is not allowed, because it may be"
		+ " misinterpreted as decimal constant. Use decimal or hexadecimal format to avoid confusion.",
		groupName = "Readability", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP,
				ELanguage.JAVA, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "7.1", ruleset = ERuleset.MISRA)
public class OctalContstantCheck extends TokenFilterCheckBase {

	/** The regex pattern to look for octal constants in the token. */
	private static final Pattern NON_ZERO_OCTAL_PATTERN = Pattern.compile("^0+[1-9]");

	@Override
	protected String getFindingMessage(IToken token) {
		String text = token.getText();
		// Dropping the first character shows the decimal reading: `017` gives `17`, and `0017`
		// gives `017`.
		return "Usage of octal constant `" + text + "` is not allowed, because it may be misinterpreted as `"
				+ text.substring(1) + '`';
	}

	@Override
	protected boolean isValidToken(IToken token) {
		// Only integer literals can fail. `017` matches, while `0`, `00` and `0x1F` do not,
		// because no digit 1 to 9 directly follows their leading zeros.
		return token.getType() != ETokenType.INTEGER_LITERAL || !NON_ZERO_OCTAL_PATTERN.matcher(token.getText()).find();
	}

}
