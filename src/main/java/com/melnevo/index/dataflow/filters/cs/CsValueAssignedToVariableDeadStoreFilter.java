/*
 * Treats a C# dead-store finding as a false positive when the variable is read inside a string
 * interpolation among the method's statements. isFiltered does not look at the flagged statement
 * or the file entities. It walks the children of the graph's first entity and asks a shared C#
 * utility for interpolation uses in each statement's token lists.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.google.common.base.Preconditions;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Heuristic that filters variables which are used in a string interpolation within another statement of the method.
 */
public class CsValueAssignedToVariableDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<ShallowEntity> entities = controlFlowGraph.getEntities();
		// checkNotNull throws NullPointerException on a null entity list, and an empty list makes
		// get(0) throw IndexOutOfBoundsException.
		List<ShallowEntity> statements = Preconditions.checkNotNull(entities).get(0).getChildren();
		for (ShallowEntity investigatedStatement : statements) {
			if (Objects.equals(investigatedStatement.getName(), variable)) {
				continue;
			}

			for (List<IToken> tokens : investigatedStatement.ownTokens()) {
				if (!CsCheckUtils.checkForVariableUseInStringInterpolation(tokens, variable).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

}
