package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;

/**
 * Interface for heuristics involved in parsing conditions of control graph edges.
 */
public interface IConditionHeuristic {

	/**
	 * Parse the conditions (guards) on the outgoing edges of a node.
	 */
	public void createCondition(ControlFlowNode node);
	
	
	/**
	 * Parses a condition described by the tokens.
	 */
	public Condition parseCondition(List<IToken> createCondition);

}
