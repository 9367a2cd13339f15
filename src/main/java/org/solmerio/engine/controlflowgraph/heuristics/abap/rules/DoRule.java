package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.rules.WhileRuleBase;

/** Rule for ABAP's DO loop, which without <code>n TIMES</code> runs until it is left by EXIT. */
public class DoRule extends WhileRuleBase {

	/** {@inheritDoc} */
	@Override
	protected List<IToken> getWhileTokens(ShallowEntity whileEntity) {
		return whileEntity.ownStartTokens();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isInfiniteLoop(List<IToken> whileTokens) {
		return !TokenStreamUtils.contains(whileTokens, ETokenType.TIMES);
	}
}
