package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Finds dereferences of variables that are null on some path: a forward analysis of the nullness of
 * variables. Null assignments make a variable null, assignments of new objects and literals not null,
 * other assignments unknown; a dereference makes it not null afterwards; assume nodes set what their
 * condition guarantees. Where paths with different nullness meet, a variable is maybe null.
 */
public class NullPointerAnalysis
		extends PathInsensitiveDataflowAnalysisBase<String, NullPointerAnalysis.ENullness> {

	/** The name of the findings group. */
	public static final String GROUP_NAME = "Null Pointer";

	/** The nullness of a variable. */
	public enum ENullness {
		/** Nothing known (the bottom). */
		UNKNOWN,
		/** Not null. */
		NOT_NULL,
		/** Null. */
		NULL,
		/** Null on some paths, not null on others. */
		MAYBE_NULL
	}

	/** Token types that start values that are never null. */
	private static final Set<ETokenType> NON_NULL_VALUE_STARTS = EnumSet.of(ETokenType.NEW,
			ETokenType.STRING_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL,
			ETokenType.BOOLEAN_LITERAL, ETokenType.CHARACTER_LITERAL);

	/** The null literals. */
	private static final Set<ETokenType> NULL_LITERALS = EnumSet.of(ETokenType.NULL_LITERAL, ETokenType.NULL,
			ETokenType.NULLPTR);

	/** The lattice of the nullness. */
	private static final ILattice<ENullness> LATTICE = new ILattice<>() {
		@Override
		public ENullness getBottom() {
			return ENullness.UNKNOWN;
		}

		@Override
		public ENullness leastUpperBound(ENullness first, ENullness second) {
			if (first == second || second == ENullness.UNKNOWN) {
				return first;
			}
			if (first == ENullness.UNKNOWN) {
				return second;
			}
			return ENullness.MAYBE_NULL;
		}
	};

	/** {@inheritDoc} */
	@Override
	protected ILattice<ENullness> getLattice() {
		return LATTICE;
	}

	/** {@inheritDoc} */
	@Override
	protected EDirection getDirection() {
		return EDirection.FORWARD;
	}

	/** {@inheritDoc} */
	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg) {
		return new DataFlowGraph(cfg);
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, ENullness> getDefaultState(ControlFlowGraph cfg, ControlFlowNode block) {
		return new HashMap<>();
	}

	/** {@inheritDoc} */
	@Override
	protected UnmodifiableMap<String, ENullness> transform(ControlFlowNode block,
			UnmodifiableMap<String, ENullness> inState) {
		Map<String, ENullness> outState = new HashMap<>(inState);
		if (block.isAssumeNode()) {
			Condition condition = block.getAssumedCondition();
			if (condition != null) {
				for (String variable : condition.getNullVariables(block.getAssumedOutcome())) {
					outState.put(variable, ENullness.NULL);
				}
				for (String variable : condition.getNonNullVariables(block.getAssumedOutcome())) {
					outState.put(variable, ENullness.NOT_NULL);
				}
			}
			return new UnmodifiableMap<>(outState);
		}
		// a dereference that does not fail shows that the variable is not null
		for (String variable : block.getReadWriteInfo().getDereferences()) {
			outState.put(variable, ENullness.NOT_NULL);
		}
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			outState.put(write.getChangedVariable(), getWrittenNullness(write));
		}
		return new UnmodifiableMap<>(outState);
	}

	/** Returns the nullness of a written value. */
	private static ENullness getWrittenNullness(VariableWrite write) {
		if (write.isNullAssignment()) {
			return ENullness.NULL;
		}
		List<IToken> value = write.getValueTokens();
		if (!value.isEmpty() && NON_NULL_VALUE_STARTS.contains(value.get(0).getType())) {
			return ENullness.NOT_NULL;
		}
		return ENullness.UNKNOWN;
	}

	/** Reports the nullness before each node (the in states), as findings need it for dereferences. */
	@Override
	protected DataflowAnalysisResult<String, ENullness> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Map<String, ENullness>> outStates) {
		return new DataflowAnalysisResult<>(cfg, computeInStates(cfg));
	}

	/** {@inheritDoc} */
	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new FindingsCreator(filters);
	}

	/** Reports dereferences of variables that are null or maybe null before the node. */
	private static class FindingsCreator extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ENullness>> {

		/** Constructor. */
		private FindingsCreator(List<IFalsePositiveFilter> filters) {
			super(filters, GROUP_NAME);
		}

		/** {@inheritDoc} */
		@Override
		protected void createFindingsInGroup(TokenElementInfo element, DataflowAnalysisResult<String, ENullness> result,
				List<ShallowEntity> entities, StringOffsetTransformer offsetTransformer,
				LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
			ControlFlowGraph cfg = result.getControlFlowGraph();
			for (ControlFlowNode node : cfg.listDepthFirst()) {
				Map<String, ENullness> before = result.getFacts().getSecondMap(node);
				if (before == null || node.getTokens().isEmpty()) {
					continue;
				}
				for (String variable : node.getReadWriteInfo().getDereferences()) {
					ENullness nullness = before.get(variable);
					if ((nullness == ENullness.NULL || nullness == ENullness.MAYBE_NULL)
							&& !isGuardedByOwnCondition(node, variable)) {
						createFinding(element, cfg, node, variable, entities, offsetTransformer, rawLineOffsetConverter);
					}
				}
			}
		}

		/**
		 * Returns whether the node checks the variable for null itself (e.g. a condition
		 * <code>x == null || x.isEmpty()</code>, ABAP's <code>x IS BOUND AND x-&gt;...</code>, or a statement
		 * <code>return x == null ? 0 : x.length();</code>), so that its dereference is guarded by
		 * short-circuit evaluation.
		 */
		private static boolean isGuardedByOwnCondition(ControlFlowNode node, String variable) {
			List<IToken> tokens = node.getTokens();
			for (int i = 0; i < tokens.size(); i++) {
				if (!tokens.get(i).getText().equalsIgnoreCase(variable)) {
					continue;
				}
				if (isNullComparison(tokens, i + 1, i + 2) || isNullComparison(tokens, i - 1, i - 2)
						|| (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.IS)) {
					return true;
				}
			}
			return false;
		}

		/** Returns whether the tokens at the indexes are a comparison operator and a null literal. */
		private static boolean isNullComparison(List<IToken> tokens, int operatorIndex, int literalIndex) {
			if (Math.min(operatorIndex, literalIndex) < 0 || Math.max(operatorIndex, literalIndex) >= tokens.size()) {
				return false;
			}
			ETokenType operator = tokens.get(operatorIndex).getType();
			return (operator == ETokenType.EQEQ || operator == ETokenType.NOTEQ)
					&& NULL_LITERALS.contains(tokens.get(literalIndex).getType());
		}

		/** {@inheritDoc} */
		@Override
		protected String getMessage(String variable, ControlFlowNode node, ELanguage language) {
			return "The variable " + variable + " may be null when it is dereferenced here";
		}
	}
}
