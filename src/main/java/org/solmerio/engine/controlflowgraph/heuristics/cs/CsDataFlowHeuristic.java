/*
 * Supplies the C# data flow heuristic with its matcher-to-rule pairs; each call builds a new
 * PairList holding only the default rules that the C-like base adds.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cs;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.lib.commons.collections.PairList;

/** Data flow heuristic for C#. */
public class CsDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>();
		// No C#-specific pairs are added, so C# is analysed with exactly the shared C-like rule
		// set.
		addDefaultRules(rules);
		return rules;
	}
}
