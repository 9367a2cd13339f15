package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This filter determines whether the variable triggering the dead store is an out or ref parameter, which is typically
 * a false positive.
 */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/** Matches {@code out var} or {@code ref var} which is not followed by a dereference operator */
	private static final TokenPattern OUT_REF_PARAMETER_PATTERN = new TokenPattern()
			.sequence(EnumSet.of(ETokenType.OUT, ETokenType.REF)).sequence(ETokenClass.IDENTIFIER).group(0)
			.notFollowedBy(CsDefUseHeuristic.DEREFERENCE_OPERATORS);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Passing the variable as out or ref at a call site counts as a use, so the store is not
		// dead.
		if (isRefOrOutParameterInMethodCall(variable, statement)) {
			return true;
		}
		// Writes to an out parameter of the enclosing method are seen by the caller even though
		// they are not read locally.
		if (isOutParameterOfThisMethod(variable, cfg)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether {@code variable} is default-initialized in the root node of {@code cfg}, i.e. is a parameter of
	 * this method
	 */
	private static boolean isOutParameterOfThisMethod(String variable, ControlFlowGraph cfg) {
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();
		// Parameters appear as default-initialized writes in the root node, which lets them be
		// told apart from plain locals.
		for (VariableWrite assignment : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			if (assignment.isDefaultInitialization() && assignment.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/** Checks whether {@code statement} uses {@code variable} as a ref or out parameter in a method call */
	private static boolean isRefOrOutParameterInMethodCall(String variable, ControlFlowNode statement) {
		// The notFollowedBy guard stops "out x.Field" or "ref x[i]" from matching, because there
		// the call writes into a member rather than the variable.
		List<TokenPatternMatch> matches = OUT_REF_PARAMETER_PATTERN.findAll(statement.getTokens());
		for (TokenPatternMatch match : matches) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}
}
