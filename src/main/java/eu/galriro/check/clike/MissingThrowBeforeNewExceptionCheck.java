/*
 * Reports statements that start by constructing an exception with `new` but neither throw nor
 * return it. Statements other than lambda expressions are selected, and each statement's own start
 * tokens are matched against a single pattern anchored at their first token.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "`New` exception is created but not thrown", description = "Keyword `throw` before `new **Exception(*)` is "
		+ "missing. Either throw the exception or remove the unnecessary constructor.", 
		groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, 
		languages = {ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C},
		parameters=ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MissingThrowBeforeNewExceptionCheck extends EntityCheckBase {

	
	/** The token pattern looking for `new **Exception`. */
	public static final TokenPattern EXCEPTION_CREATION_PATTERN = new TokenPattern()
			.notPrecededBy(ETokenType.RETURN).sequence(ETokenType.NEW).repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
			.regex("Exception").sequence(ETokenType.LPAREN).skipTo(ETokenType.RPAREN).notFollowedBy(ETokenType.DOT);

	@Override
	protected String getXPathSelectionString() {
		// Lambda-expression statements are left out of the selection, so only ordinary statements
		// reach processEntity.
		return "//STATEMENT[not(subtype('lambda expression'))]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		UnmodifiableList<IToken> statementStartTokens = entity.ownStartTokens();
		// Null means the start tokens do not begin with `new`, optional dotted names, a token
		// matching `Exception` and a parenthesised argument list; a following dot, as in `new
		// FooException().getMessage()`, also prevents a match.
		TokenPatternMatch sequenceMatch = EXCEPTION_CREATION_PATTERN.matchAtStartOf(statementStartTokens);
		if (sequenceMatch != null) {
			// Index 1 is the token right after `new`, so `new IllegalStateException()` is reported
			// as IllegalStateException.
			createFinding("Keyword `throw` is missing before `new " + statementStartTokens.get(1).getText() + "`",
					entity.getStartLine());
		}

	}

}
