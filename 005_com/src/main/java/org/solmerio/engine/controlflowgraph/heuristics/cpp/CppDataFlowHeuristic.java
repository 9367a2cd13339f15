/*
 * Adapts the C-like data-flow heuristic to C++ by choosing which method entities count as
 * executables and by supplying C++ control-flow rules. The rule table is a static PairList filled
 * once in the static initializer. getRules hands out a fresh copy with the default rules appended,
 * so the shared table itself never holds the defaults. extractExecutables walks every METHOD
 * entity and keeps those with a body, plus constructors. It skips methods nested in a union and
 * lambda expressions. Each kept method becomes its own executable, named after the method.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.UNION;

import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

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
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SimpleStatementMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SubTypeMatcher;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Control-flow heuristic for C++ analysis.
 */
public class CppDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** The C++ specific control flow rules with their matchers. */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	/**
	 * Inline assembler code snippets. Consists Of:
	 * <ul>
	 * <li> Inline assembler block.
	 * <li> Inline assembler call.
	 * <li> Inline assembler function.
	 * <li> Entities starting with a token beginning with "__ASM".
	 * </ul>
	 */
	protected static final IShallowEntityMatcher ASSEMBLER_CODE_MATCHER = new IShallowEntityMatcher() {
		@Override
		public boolean matches(ShallowEntity entity) {
			// The size check comes before get(0), so entities without own start tokens are judged
			// by subtype alone. && binds tighter than ||, so the token test applies only when the
			// subtype is not in the set.
			return CollectionUtils.asHashSet("inline assembler call", "inline assembler block",
					"inline assembler function").contains(entity.getSubtype())
					|| entity.ownStartTokens().size() > 0 && entity.ownStartTokens().get(0).getText().startsWith("__ASM");
		}
	};

	/** Matches entities that are labeled as "Expanded macro". */
	protected static final IShallowEntityMatcher EXPANDED_MACRO_MATCHER = new IShallowEntityMatcher() {

		@Override
		public boolean matches(ShallowEntity entity) {
			// Compares the exact, case-sensitive subtype text, so a subtype like "expanded macro"
			// would not match.
			return entity.getSubtype().equals("Expanded macro");
		}
	};

	/** Matches "terminate" and "abort" statements, which are treated like returns. */
	protected static final IShallowEntityMatcher TERMINATE_OR_ABORT_STATEMENTS = new ShallowEntityOrMatcher(
			new SimpleStatementMatcher("terminate"), new SimpleStatementMatcher("abort"));

	static {
		// Range-based loops such as "for (auto x : v)" split their header at the COLON token.
		RULES.add(FOR, new ForRule(COLON));
		// "for each (x in v)" loops split their header at the token whose text is "in" instead.
		RULES.add(new SubTypeMatcher("for each"), new ForRule(token -> token.getText().equals("in")));
		RULES.add(new SimpleStatementMatcher("goto"), new GotoRule());
		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new CPPMethodRule());
		// Assembler snippets and, on the next line, expanded macros are modeled as one plain
		// statement each.
		RULES.add(ASSEMBLER_CODE_MATCHER, new SimpleStatementRule());
		RULES.add(EXPANDED_MACRO_MATCHER, new SimpleStatementRule());
		// terminate and abort end the flow the same way a return does.
		RULES.add(TERMINATE_OR_ABORT_STATEMENTS, new ReturnRule());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executableMethods = new PairList<>();
		// A parent counts as a union when UNION appears anywhere among its own start tokens.
		Predicate<ShallowEntity> isUnionShallowEntity = parentEntity -> TokenStreamUtils.contains(parentEntity.ownStartTokens(), UNION);

		// listEntitiesOfType also finds nested methods, such as methods inside classes or inside
		// unions, which is why the union ancestor check is needed.
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// skip methods within unions, methods without bodies (except constructors) and lambda expressions
			if (ShallowEntityTraversalUtils.findParentEntity(methodEntity, isUnionShallowEntity).isPresent()
					|| (methodEntity.getChildren().isEmpty() && !"constructor".equals(methodEntity.getSubtype()))
					|| "lambda expression".equals(methodEntity.getSubtype())) {
				// A body-less method is only a declaration and has nothing to analyze. A
				// constructor is kept even with no children, for example "A() {}".
				continue;
			}

			CCSMAssert.isNotNull(methodEntity.getName());
			// Every executable is a single-entity list keyed by the method name.
			executableMethods.add(methodEntity.getName(), Collections.singletonList(methodEntity));
		}

		return executableMethods;
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		// Copying keeps addDefaultRules from changing the static table. Without the copy, each
		// call would append another set of defaults. The C++ rules stay ahead of the defaults in
		// the returned list.
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>(RULES);
		addDefaultRules(rules);
		return rules;
	}

}
