/*
 * Gives the while-loop rule its tokens from the keyword through the first parenthesized pair, and
 * treats the loop as infinite when that condition is a single token "true" or "1", ignoring case.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/** Rule for while loops with their condition in parentheses (<code>while (a) ...</code>). */
public class WhileRule extends WhileRuleBase {

	/** Conditions that always hold. */
	private static final Set<String> ALWAYS_TRUE = Set.of("true", "1");

	/** {@inheritDoc} */
	@Override
	protected List<IToken> getWhileTokens(ShallowEntity whileEntity) {
		return RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(whileEntity);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isInfiniteLoop(List<IToken> whileTokens) {
		List<IToken> condition = TokenStreamUtils.tokensBetweenWithNesting(whileTokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// Only a one-token condition counts, so "(TRUE)" matches after lowercasing, while "(1 ==
		// 1)" has three tokens and is not treated as infinite.
		return condition.size() == 1 && ALWAYS_TRUE.contains(condition.get(0).getText().toLowerCase());
	}
}
