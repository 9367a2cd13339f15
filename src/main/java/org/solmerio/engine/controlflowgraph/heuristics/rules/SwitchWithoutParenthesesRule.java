package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Switch rule that uses the start tokens of the switch entity as the switch
 * tokens.
 */
public class SwitchWithoutParenthesesRule extends SwitchRuleBase {
	@Override
	protected List<IToken> getSwitchTokens(ShallowEntity switchEntity) {
		// The start tokens themselves serve as the switch tokens, with no search for a
		// parenthesised expression.
		return switchEntity.ownStartTokens();
	}

}
