package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A rule that turns the shallow entities at the start of a statement sequence into a part of a
 * control flow graph.
 */
public interface IControlFlowRule {

	/**
	 * Transforms the entities at the start of the given list (the first one is the entity the rule
	 * was chosen for; the rule may consume further ones, e.g. the else branch of an if).
	 */
	Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException;

	/**
	 * The part of a control flow graph created by a rule: its entry node, the nodes from which the
	 * flow continues with the next statement, and the number of consumed entities.
	 */
	class Result {

		/** The number of consumed entities. */
		private final int consumedEntities;

		/** The entry node, null if the entities produced no node. */
		private final ControlFlowNode entryNode;

		/** The nodes from which the flow continues with the following statement. */
		private final List<ControlFlowNode> exitNodes;

		/** Constructor. */
		public Result(int consumedEntities, ControlFlowNode entryNode, List<ControlFlowNode> exitNodes) {
			this.consumedEntities = consumedEntities;
			this.entryNode = entryNode;
			this.exitNodes = new ArrayList<>(exitNodes);
		}

		/** Creates a result for entities that produce no node at all (e.g. comments, declarations of types). */
		public static Result empty(int consumedEntities) {
			return new Result(consumedEntities, null, new ArrayList<>());
		}

		/** Returns the number of consumed entities. */
		public int getConsumedEntities() {
			return consumedEntities;
		}

		/** Returns the entry node, null if the entities produced no node. */
		public ControlFlowNode getEntryNode() {
			return entryNode;
		}

		/** Returns whether the entities produced no node. */
		public boolean isEmpty() {
			return entryNode == null;
		}

		/**
		 * Returns the nodes from which the flow continues with the following statement (empty if the
		 * flow never continues, e.g. after a return).
		 */
		public UnmodifiableList<ControlFlowNode> getExitNodes() {
			return CollectionUtils.asUnmodifiable(exitNodes);
		}
	}
}
