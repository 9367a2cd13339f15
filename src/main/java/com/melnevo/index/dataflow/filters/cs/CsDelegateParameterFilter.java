package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Heuristic for whether a local variable with the same name as a method parameter is a delegate needed for a recursive
 * delegate call. When a class method references a method without writing its type name before. Example: <br>
 * {@code  Action action = new Action(AsyncFooMethod);
 *	action += AsyncFooMethod}
 */
public class CsDelegateParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {
		// Every identifier in the root node counts as a parameter, so a type name there can match
		// too.
		Set<String> parameters = new HashSet<String>(
				TokenStreamUtils.getTokenTextsByType(controlFlowGraph.getRoot().getTokens(), ETokenType.IDENTIFIER));
		if (!parameters.contains(variable)) {
			return false;
		}
		// The method references are collected from statements in the whole file, not just from
		// this method.
		Set<String> possibleReferences = getPossibleMethodReferences(entities);
		// Filtered only when this method's own name appears as a method reference, for example a
		// delegate built from it.
		return possibleReferences.contains(controlFlowGraph.getMethodName());
	}

	private Set<String> getPossibleMethodReferences(List<ShallowEntity> entities) {
		List<IToken> tokens = new ArrayList<>();
		getAllStatementTokens(entities, tokens);
		SetMap<String, Integer> possibleReferences = new SetMap<String, Integer>();
		CsCheckUtils.retrieveMethodReferences(tokens, possibleReferences);
		return possibleReferences.getKeys();
	}

	/**
	 * Walks the entity tree depth-first and appends the start tokens of each statement to the
	 * given list, which the caller owns.
	 */
	private void getAllStatementTokens(List<ShallowEntity> entities, List<IToken> tokens) {
		for (ShallowEntity entity : entities) {
			if (entity.getType().equals(EShallowEntityType.STATEMENT)) {
				tokens.addAll(entity.ownStartTokens());
			}
			if (entity.hasChildren()) {
				getAllStatementTokens(entity.getChildren(), tokens);
			}
		}
	}
}
