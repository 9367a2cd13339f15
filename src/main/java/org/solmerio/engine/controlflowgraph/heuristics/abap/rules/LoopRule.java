package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.rules.WhileRuleBase;

/**
 * Rule for ABAP loops whose head decides on each iteration whether to go on (WHILE, LOOP AT, PROVIDE,
 * SELECT ... ENDSELECT).
 */
public class LoopRule extends WhileRuleBase {

	/** {@inheritDoc} */
	@Override
	protected List<IToken> getWhileTokens(ShallowEntity whileEntity) {
		return whileEntity.ownStartTokens();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isInfiniteLoop(List<IToken> whileTokens) {
		return false;
	}
}
