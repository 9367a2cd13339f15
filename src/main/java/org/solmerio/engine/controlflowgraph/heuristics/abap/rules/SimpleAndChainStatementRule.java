/*
 * Builds the control flow for one ABAP statement by splitting a chained statement at its first
 * colon outside parentheses. Each comma-separated part gets the tokens before the colon prepended
 * and the final period appended. Because the split is done with nesting, commas inside parentheses
 * stay within their part. The nodes are linked in order: the first is the entry and the last is
 * the only exit. For example, DATA: a TYPE i, b TYPE c. yields the nodes DATA a TYPE i . and DATA
 * b TYPE c . linked one after the other.
 */
package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;

/**
 * Rule for ABAP statements: a single statement becomes one node; a chained statement
 * (<code>DATA: a TYPE i, b TYPE c.</code>) becomes one node per part, each with the common prefix,
 * running in order.
 */
public class SimpleAndChainStatementRule implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator) {
		List<IToken> tokens = entities.get(0).includedTokens();
		// Only a top-level colon marks a chain; a colon inside parentheses leaves the statement
		// whole.
		int colon = TokenStreamUtils.findFirstTopLevel(tokens, 0, ETokenType.COLON, List.of(ETokenType.LPAREN),
				List.of(ETokenType.RPAREN));
		if (colon < 0) {
			ControlFlowNode node = context.createNode(tokens, false);
			return new Result(1, node, List.of(node));
		}

		List<IToken> prefix = tokens.subList(0, colon);
		List<IToken> chain = tokens.subList(colon + 1, tokens.size());
		IToken period = null;
		// The period is removed from the chain so that it does not stay in the last part only; it
		// is added to every part instead.
		if (!chain.isEmpty() && chain.get(chain.size() - 1).getType() == ETokenType.DOT) {
			period = chain.get(chain.size() - 1);
			chain = chain.subList(0, chain.size() - 1);
		}
		ControlFlowNode first = null;
		ControlFlowNode last = null;
		for (List<IToken> part : TokenStreamUtils.splitWithNesting(chain, ETokenType.COMMA, ETokenType.LPAREN,
				ETokenType.RPAREN)) {
			// A fresh list per part, since the prefix is shared by all parts.
			List<IToken> statement = new ArrayList<>(prefix);
			statement.addAll(part);
			if (period != null) {
				statement.add(period);
			}
			ControlFlowNode node = context.createNode(statement, false);
			if (first == null) {
				first = node;
			} else {
				ControlFlowNode.link(last, node);
			}
			last = node;
		}
		// One entity is consumed, whatever the number of parts.
		return new Result(1, first, List.of(last));
	}
}
