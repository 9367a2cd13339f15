/*
 * Supplies the data flow heuristics of C-like languages with a shared set of control flow rules
 * and with the list of executables to build graphs for. Subclasses pass addDefaultRules a list
 * that already holds their own matcher and rule pairs, and the common pairs are appended after
 * them. extractExecutables walks every method entity, skips the subtypes that have no body of
 * their own, and maps each remaining one under its name or subtype. The FOR, RETURN and BREAK
 * matchers are protected so subclasses can reuse them in their own rules.
 */
package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.DataflowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.rules.AnonymousBlockRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.BreakRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.CaseLabelRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ContinueRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.DoWhileRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ForRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IfRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IgnoreRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.LabelRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.MethodRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SwitchRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.TryCatchFinallyRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.WhileRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SimpleStatementMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SubTypeMatcher;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the data flow heuristics for C-like languages, with the rules for their common
 * statements (as given by the C-like shallow parser).
 */
public abstract class CLikeDataFlowHeuristicBase extends DataflowHeuristicBase {

	/** Matches for loops. */
	protected static final IShallowEntityMatcher FOR = new SubTypeMatcher("for");

	/** Matches statements that leave the function. */
	protected static final IShallowEntityMatcher RETURN = new ShallowEntityOrMatcher(
			new SimpleStatementMatcher("return"), new SimpleStatementMatcher("throw"));

	/** Matches break statements. */
	protected static final IShallowEntityMatcher BREAK = new SimpleStatementMatcher("break");

	/** Subtypes of methods that have no body of their own. */
	private static final Set<String> NON_EXECUTABLE_METHOD_SUBTYPES = Set.of("method declaration",
			"lambda expression", "function pointer declaration", "operator declaration", "constructor declaration",
			"destructor declaration");

	/** Adds the rules for the statements common to the C-like languages (after the ones in the list). */
	protected static void addDefaultRules(PairList<IShallowEntityMatcher, IControlFlowRule> rules) {
		// The if rule receives the else if and else matchers for its branches. Those two subtypes,
		// along with catch and finally, are also paired with the anonymous block rule at the end
		// of this method.
		rules.add(new SubTypeMatcher("if"), new IfRule(new SubTypeMatcher("else if"), new SubTypeMatcher("else")));
		rules.add(new SubTypeMatcher("while"), new WhileRule());
		rules.add(new SubTypeMatcher("do"), new DoWhileRule());
		// The for and foreach rules differ only in the token passed to ForRule: a colon for for
		// loops and in for foreach loops.
		rules.add(FOR, new ForRule(ETokenType.COLON));
		rules.add(new SubTypeMatcher("foreach"), new ForRule(ETokenType.IN));
		rules.add(new SubTypeMatcher("switch"), new SwitchRule());
		// Case and default labels share one rule, which is given the BREAK and RETURN matchers
		// along with the case keyword and the colon text.
		rules.add(new SubTypeMatcher("case", "default"), new CaseLabelRule(true, new SubTypeMatcher("case"),
				new SubTypeMatcher("default"), BREAK, RETURN, "case", ":"));
		rules.add(new SubTypeMatcher("try"),
				new TryCatchFinallyRule(new SubTypeMatcher("catch"), new SubTypeMatcher("finally")));
		// RETURN matches both return and throw, so both statements get the return rule.
		rules.add(RETURN, new ReturnRule());
		rules.add(BREAK, new BreakRule());
		rules.add(new SimpleStatementMatcher("continue"), new ContinueRule());
		rules.add(new SubTypeMatcher("label"), new LabelRule());
		rules.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new MethodRule());
		// META and TYPE entities and empty statements are paired with the ignore rule.
		rules.add(new ShallowEntityOrMatcher(new ShallowEntityTypeMatcher(EShallowEntityType.META, EShallowEntityType.TYPE),
				new SubTypeMatcher("empty statement")), new IgnoreRule());
		rules.add(new SubTypeMatcher("anonymous block", "synchronized", "using", "lock", "fixed", "checked",
				"unchecked", "unsafe", "else", "else if", "catch", "finally"), new AnonymousBlockRule());
	}

	/**
	 * Extracts each method, function, constructor and initializer with a body (lambdas excepted, as
	 * they become part of the graph of their method) under its name.
	 */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executables = new PairList<>();
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Bodiless declarations and lambda expressions are filtered out by subtype alone,
			// whatever their name.
			if (NON_EXECUTABLE_METHOD_SUBTYPES.contains(method.getSubtype())) {
				continue;
			}
			String name = method.getName();
			// An unnamed method, such as an initializer, is listed under its subtype instead, so
			// several executables may end up with the same name.
			if (name == null) {
				name = method.getSubtype();
			}
			// Each executable is a one-element list holding just its method entity.
			executables.add(name, Collections.singletonList(method));
		}
		return executables;
	}
}
