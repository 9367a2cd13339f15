/*
 * Sets up control-flow handling for ABAP data-flow analysis by pairing matchers for ABAP shallow
 * entities with the generic or ABAP-specific rules that model their control flow. The pairs are
 * built once into one static list, and every instance returns that same list whatever
 * configuration it is given. Statement-specific entries come first; ignored entities and plain or
 * chained statements are listed last.
 */
package org.solmerio.engine.sourcecode.dataflow.heuristics.abap;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.sourcecode.dataflow.DataflowConfiguration;
import org.solmerio.engine.sourcecode.dataflow.heuristics.DataflowHeuristicBase;
import org.solmerio.engine.sourcecode.dataflow.heuristics.abap.rules.DoRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.abap.rules.FunctionLikeRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.abap.rules.LoopRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.abap.rules.SimpleAndChainStatementRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.BreakRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.CaseLabelRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.ContinueRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.IfWithoutParenthesesRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.IgnoreRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.ReturnRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.SwitchWithoutParenthesesRule;
import org.solmerio.engine.sourcecode.dataflow.heuristics.rules.TryCatchFinallyRule;
import org.solmerio.engine.sourcecode.dataflow.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.sourcecode.dataflow.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.sourcecode.dataflow.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Data-flow heuristic for ABAP.
 */
public class AbapDataFlowHeuristic extends DataflowHeuristicBase {

	/**
	 * A single static list shared by all instances; anything that modifies the returned list
	 * changes the rules for every ABAP heuristic.
	 */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	static {

		//@formatter:off
		RULES.add(
				new AbapShallowEntityMatcher("try"),
				new TryCatchFinallyRule(
						new AbapShallowEntityMatcher("catch"), 
						new AbapShallowEntityMatcher("cleanup")));

		// The same RETURN_MATCHER is passed again to the WHEN rule below, so both recognise
		// returns identically.
		RULES.add(
				AbapShallowEntityMatcher.RETURN_MATCHER,
				new ReturnRule());

		RULES.add(
				new AbapShallowEntityMatcher("continue"),
				new ContinueRule());
		
		// ABAP EXIT leaves the enclosing loop, so it is modelled with the same rule as a break
		// statement.
		RULES.add(
				new AbapShallowEntityMatcher("exit"),
				new BreakRule());
		
		RULES.add(
				ShallowEntityTypeMatcher.METHOD_MATCHER,
				new FunctionLikeRule());
		
		// An ABAP IF has no parenthesised condition; ELSEIF and ELSE branches are recognised by
		// their own matchers.
		RULES.add(
				new AbapShallowEntityMatcher("if"),
				new IfWithoutParenthesesRule(new AbapShallowEntityMatcher("elseif"), new AbapShallowEntityMatcher("else")));
		
		RULES.add(
				new AbapShallowEntityMatcher("do"),
				new DoRule());
		
		// WHEN OTHERS gets its own matcher, separate from ordinary WHEN labels; "." is the ABAP
		// statement terminator.
		RULES.add(
				new AbapShallowEntityMatcher("when"),
				new CaseLabelRule(false, 
						new AbapShallowEntityMatcher("when"), 
						AbapShallowEntityMatcher.WHEN_OTHERS_MATCHER, 
						IShallowEntityMatcher.NULL_MATCHER, 
						AbapShallowEntityMatcher.RETURN_MATCHER, 
						"when", 
						"."));
		
		RULES.add(new AbapShallowEntityMatcher("case"), new SwitchWithoutParenthesesRule());
				
		// WHILE, LOOP, PROVIDE and SELECT blocks are combined with an OR matcher so that all four
		// share one loop rule.
		RULES.add(
				new ShallowEntityOrMatcher(new AbapShallowEntityMatcher("while"), new AbapShallowEntityMatcher("loop"), new AbapShallowEntityMatcher("provide"), new AbapShallowEntityMatcher("select block")),
				new LoopRule());
		
		RULES.add(
				AbapShallowEntityMatcher.UNINTERESTING_ENTITIES,
				new IgnoreRule());
		
		// Plain and chained statements come last in the list, after the specific keyword matchers
		// and ignored entities.
		RULES.add(
				AbapShallowEntityMatcher.SIMPLE_STATEMENT_MATCHER, 
				new SimpleAndChainStatementRule());
		
		//@formatter:on
	}

	/** Constructor. */
	public AbapDataFlowHeuristic(DataflowConfiguration configuration) {
		super(ELanguage.ABAP, configuration);
	}

	/**
	 * The configuration argument is not used; the static list itself is returned, not a copy.
	 */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules(DataflowConfiguration configuration) {
		return RULES;
	}

}
