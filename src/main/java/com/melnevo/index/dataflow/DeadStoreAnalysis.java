package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Finds dead stores: values written to a variable that no later read uses, and parameters that are
 * never read. This is a backward liveness analysis; a variable is live after a node if some path from
 * the node reads it before writing it. Reads in the lambdas created by a node count as reads of the
 * node.
 */
public class DeadStoreAnalysis extends PathInsensitiveDataflowAnalysisBase<String, DeadStoreAnalysis.ELiveness> {

	/** The name of the findings group. */
	public static final String GROUP_NAME = "Dead Store";

	/** The liveness of a variable. */
	public enum ELiveness {
		/** No path reads the current value (the bottom). */
		DEAD,
		/** Some path reads the current value. */
		LIVE
	}

	/** The lattice of the liveness. */
	private static final ILattice<ELiveness> LATTICE = new ILattice<>() {
		@Override
		public ELiveness getBottom() {
			return ELiveness.DEAD;
		}

		@Override
		public ELiveness leastUpperBound(ELiveness first, ELiveness second) {
			if (first == ELiveness.LIVE || second == ELiveness.LIVE) {
				return ELiveness.LIVE;
			}
			return ELiveness.DEAD;
		}
	};

	/** {@inheritDoc} */
	@Override
	protected ILattice<ELiveness> getLattice() {
		return LATTICE;
	}

	/** {@inheritDoc} */
	@Override
	protected EDirection getDirection() {
		return EDirection.BACKWARD;
	}

	/** {@inheritDoc} */
	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg) {
		return new DataFlowGraph(cfg);
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, ELiveness> getDefaultState(ControlFlowGraph cfg, ControlFlowNode block) {
		return new HashMap<>();
	}

	/** The variables live before the node: those live after it, without its writes, with its reads. */
	@Override
	protected UnmodifiableMap<String, ELiveness> transform(ControlFlowNode block,
			UnmodifiableMap<String, ELiveness> inState) {
		Map<String, ELiveness> liveBefore = new HashMap<>(inState);
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			liveBefore.remove(write.getChangedVariable());
		}
		for (String read : block.getReadWriteInfo().getReads()) {
			liveBefore.put(read, ELiveness.LIVE);
		}
		for (String read : LambdaReads.collect(block)) {
			liveBefore.put(read, ELiveness.LIVE);
		}
		return new UnmodifiableMap<>(liveBefore);
	}

	/** {@inheritDoc} */
	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<String, ELiveness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new FindingsCreator(filters);
	}

	/** Reports the writes whose variable is not live after their node. */
	private static class FindingsCreator extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ELiveness>> {

		/** Constructor. */
		private FindingsCreator(List<IFalsePositiveFilter> filters) {
			super(filters, GROUP_NAME);
		}

		/** {@inheritDoc} */
		@Override
		protected void createFindingsInGroup(TokenElementInfo element, DataflowAnalysisResult<String, ELiveness> result,
				List<ShallowEntity> entities, StringOffsetTransformer offsetTransformer,
				LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
			ControlFlowGraph cfg = result.getControlFlowGraph();
			for (ControlFlowNode node : cfg.listDepthFirst()) {
				Map<String, ELiveness> liveAfter = result.getFacts().getSecondMap(node);
				if (liveAfter == null || node.getTokens().isEmpty()) {
					continue;
				}
				for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
					if (isReportable(write, node, cfg) && liveAfter.get(write.getChangedVariable()) != ELiveness.LIVE
							&& !readsOwnValueLater(node, write.getChangedVariable())) {
						createFinding(element, cfg, node, write.getChangedVariable(), entities, offsetTransformer,
								rawLineOffsetConverter);
					}
				}
			}
		}

		/** Returns whether a write can be a dead store: assignments, initialized declarations, parameters. */
		private static boolean isReportable(VariableWrite write, ControlFlowNode node, ControlFlowGraph cfg) {
			if (!write.isDefaultInitialization()) {
				return true;
			}
			return node == cfg.getRoot();
		}

		/** Returns whether the node's lambdas read the variable (then the value is used later). */
		private static boolean readsOwnValueLater(ControlFlowNode node, String variable) {
			return LambdaReads.collect(node).contains(variable);
		}

		/** {@inheritDoc} */
		@Override
		protected String getMessage(String variable, ControlFlowNode node, ELanguage language) {
			for (VariableWrite write : node.getReadWriteInfo().getDefinitions()) {
				if (write.getChangedVariable().equals(variable) && write.isDefaultInitialization()) {
					return "The parameter " + variable + " is never used";
				}
			}
			return "The value assigned to " + variable + " is never used";
		}
	}

	/** Collects the variables read in the lambda graphs attached to a node. */
	private static final class LambdaReads {

		/** Not instantiable. */
		private LambdaReads() {
		}

		/** Returns the variables read in the lambda graphs attached to the node (recursively). */
		private static Set<String> collect(ControlFlowNode node) {
			Set<String> reads = new HashSet<>();
			for (ControlFlowGraph lambda : node.getLambdas()) {
				for (ControlFlowNode lambdaNode : lambda.listDepthFirst()) {
					reads.addAll(lambdaNode.getReadWriteInfo().getReads());
					reads.addAll(collect(lambdaNode));
				}
			}
			return reads;
		}
	}
}
