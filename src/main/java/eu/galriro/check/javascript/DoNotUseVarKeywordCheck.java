/*
 * Reports every `var` keyword token among a statement's own start tokens with one fixed message.
 * UnacceptedTokensCheckBase supplies the statement walk and creates the findings.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

@Check(name = "Use ES6 keywords for variable declarations (not 'var')", groupName = "Javascript (built-in)", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVASCRIPT, description = DoNotUseVarKeywordCheck.FINDING_DESCRIPTION, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseVarKeywordCheck extends UnacceptedTokensCheckBase {

	/** The check description. */
	protected static final String FINDING_DESCRIPTION = 
			"The `var` keyword in JavaScript should be replaced " +
			"with `const` (for immutable variables) or `let` (mutable).";

	@Override
	protected EnumSet<ETokenType> getUnacceptedTokens() {
		// The set holds only VAR, so the base class's search matches no other token type.
		return EnumSet.of(ETokenType.VAR);
	}
	
	@Override
	protected String getFindingMessage(IToken findingToken) {
		// The token is not consulted, because only VAR tokens reach this method.
		return "`var` keyword should be `let` or `const` instead";
	}
}
