/*
 * Provides the Java data flow heuristic: getRules returns only the C-like default rules, and
 * OVERRIDE_ANNOTATION_MATCHER recognizes methods carrying @Override. The matcher first scans the
 * entity's own start tokens for an at-sign followed by "Override", then walks backward over the
 * annotation meta entities preceding it.
 */
package org.solmerio.engine.controlflowgraph.heuristics.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.lib.commons.collections.PairList;

/** Data flow heuristic for Java. */
public class JavaDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/**
	 * Matches methods annotated with <code>@Override</code>: the annotation is one of the annotation
	 * entities right before the method, or among the method's own start tokens.
	 */
	public static final IShallowEntityMatcher OVERRIDE_ANNOTATION_MATCHER = JavaDataFlowHeuristic::hasOverrideAnnotation;

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>();
		addDefaultRules(rules);
		return rules;
	}

	/** Returns whether the entity is annotated with <code>@Override</code>. */
	private static boolean hasOverrideAnnotation(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// The bound stops one token early so that i + 1 is always a valid index; fewer than two
		// tokens skip the loop entirely.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.AT_OPERATOR && "Override".equals(tokens.get(i + 1).getText())) {
				return true;
			}
		}
		ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		// Only an unbroken run of annotation meta entities directly before the method counts; the
		// first entity that is no annotation, or no previous entity at all, ends the search with
		// false.
		while (previous != null && previous.getType() == EShallowEntityType.META
				&& previous.getSubtype().contains("annotation")) {
			if ("Override".equals(previous.getName())) {
				return true;
			}
			previous = ShallowEntityTraversalUtils.getPreviousEntity(previous);
		}
		return false;
	}
}
