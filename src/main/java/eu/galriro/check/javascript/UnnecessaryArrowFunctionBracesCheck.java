/*
 * Reports arrow functions whose single parameter is wrapped in parentheses, such as `(x) => x`.
 * The base class searches the tokens of each outermost statement for the `( identifier ) =>`
 * sequence and passes every start index to processFoundSequence, which reports it without further
 * checks.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "Unnecessary braces in arrow function", description = "For arrow functions that take a single parameter, no additional braces around the parameter are needed.", groupName = "Bad practice", languages = {
		ELanguage.JAVASCRIPT }, defaultEnablement = EFindingEnablement.YELLOW, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class UnnecessaryArrowFunctionBracesCheck extends TokenPatternJavaScriptCheckBase {

	// Exactly one identifier must sit between the parentheses, so `(a, b) =>` and `() =>` do not
	// fit the four-token sequence.
	private static final ETokenType[] ARROW_FUNCTION_PARENTHESIS = { ETokenType.LPAREN, ETokenType.IDENTIFIER,
			ETokenType.RPAREN, ETokenType.DOUBLE_ARROW };

	@Override
	protected ETokenType[] getTokenPattern() {
		return ARROW_FUNCTION_PARENTHESIS;
	}

	@Override
	protected void processFoundSequence(UnmodifiableList<IToken> tokens, int index) throws CheckException {
		// index points at the opening parenthesis, where the finding is placed.
		createFinding("Unnecessary braces at begin of arrow function", tokens.get(index));
	}
}
