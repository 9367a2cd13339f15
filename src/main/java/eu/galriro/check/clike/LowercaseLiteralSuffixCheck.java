/*
 * Judges one token at a time. Integer and floating-point literals are invalid when their text
 * contains a lowercase l, and every other token type passes. Each invalid token is reported with
 * the DESCRIPTION text.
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

import java.util.EnumSet;

/**
 * Uppercase L has to be used in literal suffixes
 * 
 * See Misra 7.3.
 */
@Check(name = "Lowercase literal suffix", description = "Usage of lowercase `L` in literal suffixes is not allowed. Because lowercase `L` could be mistaken for `1`, `L` should be used to provide clarification.", groupName = "Readability", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP,
		ELanguage.JAVA, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "7.3", ruleset = ERuleset.MISRA)
public class LowercaseLiteralSuffixCheck extends TokenFilterCheckBase {

	/**
	 * The token types to check
	 */
	private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = EnumSet.of(ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL);

	/** A short description of the rule, used as finding message */
	public static final String DESCRIPTION = "Usage of lowercase `L` in literal suffixes is not allowed";

	@Override
	protected String getFindingMessage(IToken token) {
		// The same message is used for every token, whatever its literal text.
		return DESCRIPTION;
	}

	@Override
	protected boolean isValidToken(IToken token) {
		// Tokens that are not numeric literals, such as the identifier `total`, always count as
		// valid, even though they may contain l.
		if (!CHECKED_TOKENTYPES.contains(token.getType())) {
			return true;
		}

		// The whole literal text is checked, not only its end, so `10l` and `10ul` are invalid
		// while `10L` and `10UL` pass.
		return !token.getText().contains("l");
	}
}
