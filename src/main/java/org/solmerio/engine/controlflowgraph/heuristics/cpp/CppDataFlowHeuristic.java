/*
 * Supplies the C++ control-flow rules and chooses which method entities become executables for
 * analysis. A static list pairs entity matchers with control-flow rules, and getRules copies it
 * and appends the base class defaults after the C++ entries. extractExecutables walks every METHOD
 * entity and skips union members, bodiless non-constructors and lambdas. It keys each remaining
 * method by its name.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.rules.CPPMethodRule;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.rules.GotoRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ForRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SimpleStatementRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTokenPatternMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SimpleStatementMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SubTypeMatcher;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** C++ specific definitions of analysis rules. */
public class CppDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** List of rules applied by this heuristic. */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	/** Matches program statements in flavour-specific inline assembler. */
	protected static final IShallowEntityMatcher ASSEMBLER_CODE_MATCHER = new IShallowEntityMatcher() {
		@Override
		public boolean matches(ShallowEntity entity) {
			// The subtype set holds the three inline assembler forms, and any entity whose first
			// own start token begins with "__ASM" also counts. The size check keeps get(0) from
			// failing on an entity with no start tokens.
			return CollectionUtils.asHashSet("inline assembler call", "inline assembler block", "inline assembler function")
					.contains(entity.getSubtype())
					|| (entity.ownStartTokens().size() > 0 && entity.ownStartTokens().get(0).getText().startsWith("__ASM"));
		}
	};

	/** Matches expanded macros. */
	protected static final IShallowEntityMatcher EXPANDED_MACRO_MATCHER = new IShallowEntityMatcher() {
		@Override
		public boolean matches(ShallowEntity entity) {
			// Only the exact, case-sensitive subtype text "Expanded macro" matches.
			return entity.getSubtype().equals("Expanded macro");
		}

	};

	/**
	 * Calls to <code>std::terminate</code> as well as <code>exit</code>
	 * <code>abort</code> etc.
	 */
	protected static final IShallowEntityMatcher TERMINATE_OR_ABORT_STATEMENTS = new ShallowEntityOrMatcher(
			new ShallowEntityTokenPatternMatcher(new TokenPattern().alternative(
					new TokenPattern().optional(TokenPattern.text("std"), ETokenType.SCOPE).alternative(
							// Remaining calls recognizable just by name.
							TokenPattern.text("exit"), TokenPattern.text("abort"), TokenPattern.text("quick_exit"), TokenPattern.text("_Exit")),
					new TokenPattern().sequence(TokenPattern.text("terminate")))));

	static {
		// Range-based loops such as "for (int x : v)" are split at the colon.
		RULES.add(FOR, new ForRule(ETokenType.COLON));
		// Loops of subtype "for each" are split at the token whose text is "in".
		RULES.add(new SubTypeMatcher("for each"), new ForRule(token -> token.getText().equals("in")));
		RULES.add(new SimpleStatementMatcher("goto"), new GotoRule());
		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new CPPMethodRule());
		// Assembler entities are kept as plain statements, so their contents are not split into
		// further flow.
		RULES.add(ASSEMBLER_CODE_MATCHER, new SimpleStatementRule());
		RULES.add(EXPANDED_MACRO_MATCHER, new SimpleStatementRule());
		// Calls such as exit, std::abort or terminate get the same rule as a return statement, so
		// flow after them does not reach the following statement.
		RULES.add(TERMINATE_OR_ABORT_STATEMENTS, new ReturnRule());
	}

	/**
	 * Extracts all methods except those nested in unions, methods without body
	 * (apart from constructors) and C++11 lambda expressions.
	 */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executableMethods = new PairList<>();

		// The predicate tests an ancestor's own start tokens for the union keyword, so methods
		// nested at any depth under a union are caught.
		Predicate<ShallowEntity> isUnionShallowEntity = parentEntity -> TokenStreamUtils.contains(parentEntity.ownStartTokens(), ETokenType.UNION);

		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			if (ShallowEntityTraversalUtils.findParentEntity(methodEntity, isUnionShallowEntity).isPresent()) {
				continue;
			}

			// An entity with no children is skipped unless its subtype is exactly "constructor",
			// so a bodiless constructor is still kept.
			if (methodEntity.getChildren().isEmpty() && !"constructor".equals(methodEntity.getSubtype())) {
				// Methods without children are, e.g., pre-declarations. Exclude those, apart from
				// constructors.
				continue;
			}

			// A lambda is still returned as a METHOD entity by the traversal, so it has to be
			// dropped by its subtype here.
			if ("lambda expression".equals(methodEntity.getSubtype())) {
				continue;
			}

			// Every entity that reaches this point must have a name, because the name becomes the
			// key of the result pair.
			CCSMAssert.isNotNull(methodEntity.getName());
			// Each executable is a one-element list that holds only its method entity.
			executableMethods.add(methodEntity.getName(), Collections.singletonList(methodEntity));
		}
		return executableMethods;
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		// Copying leaves the shared static RULES untouched when the defaults are appended, so
		// repeated calls never add the defaults twice to RULES.
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>(RULES);
		addDefaultRules(rules);
		return rules;
	}
}
