/*
 * Flags each `==` and `!=` token among a statement's own start tokens and suggests the strict
 * operator. UnacceptedTokensCheckBase visits every statement, finds tokens whose type is in
 * getUnacceptedTokens, and asks getFindingMessage for each finding's text.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

@Check(name = "Do not use == and !=", groupName = "Javascript (built-in)", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVASCRIPT, description = DoNotUseEqEqCheck.DESCRIPTION, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseEqEqCheck extends UnacceptedTokensCheckBase {

	/** The check description. */
	protected static final String DESCRIPTION = //
			"The comparison operators `==` and `!=` should be avoided. Their behavior is inconsistent and the performance of `===` and `!==` is better.";

	@Override
	protected EnumSet<ETokenType> getUnacceptedTokens() {
		// Only these two token types are searched for, so no other comparison operator is
		// reported.
		return EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ);
	}

	@Override
	protected String getFindingMessage(IToken findingToken) {
		// Any token other than NOTEQ gets `===`; for example a `!=` token yields "Comparator `!=`
		// should be replaced with `!==`".
		String expectedToken = "===";
		if(findingToken.getType() == ETokenType.NOTEQ) {
			expectedToken = "!==";
		}
		
		return "Comparator `" + findingToken.getText() + "` should be replaced with `" + expectedToken + "`";
	}
}
