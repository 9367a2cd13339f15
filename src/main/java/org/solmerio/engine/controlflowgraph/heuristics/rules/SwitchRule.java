package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Switch rule for switches whose expression is in parentheses (<code>switch (x) {...}</code>). */
public class SwitchRule extends SwitchRuleBase {

	/** {@inheritDoc} */
	@Override
	protected List<IToken> getSwitchTokens(ShallowEntity switchEntity) {
		return RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(switchEntity);
	}
}
