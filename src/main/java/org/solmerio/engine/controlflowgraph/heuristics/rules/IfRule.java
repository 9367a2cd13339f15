package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;

/** Rule for if statements whose condition is in parentheses (<code>if (a) ... else if (b) ... else ...</code>). */
public class IfRule extends IfWithoutParenthesesRule {

	/** Constructor. */
	public IfRule(IShallowEntityMatcher elseIfMatcher, IShallowEntityMatcher elseMatcher) {
		super(elseIfMatcher, elseMatcher);
	}

	/** {@inheritDoc} */
	@Override
	protected List<IToken> getConditionTokens(ShallowEntity branch) {
		return RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(branch);
	}
}
