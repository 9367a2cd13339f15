package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode.EOperator;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of condition heuristics: parses the condition of a node into a tree of and, or and not
 * and finds the null checks in its leaves, which tells which variables are null or not null on each
 * branch. A null check pattern matches a whole atomic condition; its group 0 holds a variable that is
 * null if the atom holds, its group 1 one that is not null if the atom holds. The optional type check
 * pattern (e.g. for <code>x instanceof T</code>) matches at the start of an atom and holds in group 1
 * a variable that is not null if the atom holds.
 */
public abstract class ConditionHeuristicBase implements IConditionHeuristic {

	/** The def-use heuristic of the language. */
	protected final IDefUseHeuristic defUseHeuristic;

	/** The null check pattern. */
	private final TokenPattern nullCheckPattern;

	/** The type check pattern, or null. */
	private final TokenPattern typeCheckPattern;

	/** The logical operators by their token types. */
	private final Map<ETokenType, EOperator> operatorTokens;

	/** The opening parenthesis token type. */
	private final ETokenType openingParenthesis;

	/** The closing parenthesis token type. */
	private final ETokenType closingParenthesis;

	/** Constructor. */
	protected ConditionHeuristicBase(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
			TokenPattern typeCheckPattern, Map<ETokenType, EOperator> operatorTokens, ETokenType openingParenthesis,
			ETokenType closingParenthesis) {
		this.defUseHeuristic = defUseHeuristic;
		this.nullCheckPattern = nullCheckPattern;
		this.typeCheckPattern = typeCheckPattern;
		this.operatorTokens = operatorTokens;
		this.openingParenthesis = openingParenthesis;
		this.closingParenthesis = closingParenthesis;
	}

	/**
	 * Sets the parsed condition of the node on the assume nodes that follow it. Only variables the
	 * node reads are kept as guarded.
	 */
	@Override
	public void createCondition(ControlFlowNode node) {
		Condition condition = null;
		for (ControlFlowNode successor : node.getSuccessors()) {
			if (!successor.isAssumeNode() || successor.getAssumedConditionNode() != node) {
				continue;
			}
			if (condition == null) {
				condition = parseCondition(node.getTokens(), node.getReadWriteInfo().getReads());
			}
			successor.setAssumedCondition(condition);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Condition parseCondition(List<IToken> tokens) {
		return parseCondition(tokens, null);
	}

	/** Parses the condition; if known variables are given, guards are kept for them only. */
	private Condition parseCondition(List<IToken> tokens, Set<String> knownVariables) {
		List<IToken> conditionTokens = filter(tokens);
		Condition condition = new Condition(conditionTokens);
		condition.cleanupParentheses();
		if (condition.getTokens().isEmpty()) {
			return condition;
		}
		ConditionTreeNode tree = new SubConditionTreeParser(this::getOperator, openingParenthesis, closingParenthesis)
				.parse(condition.getTokens());
		Guards guards = evaluate(tree);
		for (boolean outcome : new boolean[] { true, false }) {
			condition.addGuards(outcome, restrict(guards.nulls(outcome), knownVariables),
					restrict(guards.nonNulls(outcome), knownVariables));
		}
		return condition;
	}

	/** Returns the variables that are in the known ones (all if none are given). */
	private static Set<String> restrict(Set<String> variables, Set<String> knownVariables) {
		if (knownVariables == null) {
			return variables;
		}
		return CollectionUtils.intersectionSet(variables, knownVariables);
	}

	/** Returns the operator of the token at the index, or null. */
	private EOperator getOperator(List<IToken> tokens, int index) {
		EOperator operator = operatorTokens.get(tokens.get(index).getType());
		if (operator == null || !shouldTreatAsOperator(tokens, index)) {
			return null;
		}
		return operator;
	}

	/**
	 * Returns whether the operator token at the position is a logical operator; languages where the
	 * token may also be part of a keyword override this.
	 */
	protected boolean shouldTreatAsOperator(List<IToken> tokens, int position) {
		return true;
	}

	/** Reduces the tokens of a node to the tokens of its condition (e.g. without keywords). */
	protected List<IToken> filter(List<IToken> tokens) {
		return tokens;
	}

	/** The null and not-null variables for both outcomes of a (sub)condition. */
	private record Guards(Set<String> nullIfTrue, Set<String> nonNullIfTrue, Set<String> nullIfFalse,
			Set<String> nonNullIfFalse) {

		/** Returns the null variables for the outcome. */
		private Set<String> nulls(boolean outcome) {
			return outcome ? nullIfTrue : nullIfFalse;
		}

		/** Returns the not-null variables for the outcome. */
		private Set<String> nonNulls(boolean outcome) {
			return outcome ? nonNullIfTrue : nonNullIfFalse;
		}

		/** Returns the guards of the negated condition. */
		private Guards negate() {
			return new Guards(nullIfFalse, nonNullIfFalse, nullIfTrue, nonNullIfTrue);
		}
	}

	/**
	 * Evaluates the guards of a tree: all facts of the operands hold if a conjunction holds, only the
	 * facts common to all operands if a disjunction holds (and dually when they do not hold).
	 */
	private Guards evaluate(ConditionTreeNode node) {
		if (node.getOperator() == null) {
			return evaluateLeaf(node.getTokens());
		}
		if (node.getOperator() == EOperator.NOT) {
			if (node.getChildren().isEmpty()) {
				return emptyGuards();
			}
			return evaluate(node.getChildren().get(0)).negate();
		}
		Guards result = null;
		for (ConditionTreeNode child : node.getChildren()) {
			Guards guards = evaluate(child);
			if (node.getOperator() == EOperator.OR) {
				guards = guards.negate();
			}
			if (result == null) {
				result = new Guards(new HashSet<>(guards.nullIfTrue()), new HashSet<>(guards.nonNullIfTrue()),
						new HashSet<>(guards.nullIfFalse()), new HashSet<>(guards.nonNullIfFalse()));
			} else {
				result.nullIfTrue().addAll(guards.nullIfTrue());
				result.nonNullIfTrue().addAll(guards.nonNullIfTrue());
				result.nullIfFalse().retainAll(guards.nullIfFalse());
				result.nonNullIfFalse().retainAll(guards.nonNullIfFalse());
			}
		}
		if (result == null) {
			return emptyGuards();
		}
		if (node.getOperator() == EOperator.OR) {
			return result.negate();
		}
		return result;
	}

	/** Evaluates an atomic condition with the null check and type check patterns. */
	private Guards evaluateLeaf(List<IToken> tokens) {
		Guards guards = emptyGuards();
		TokenPatternMatch match = nullCheckPattern.matchAtStartOf(tokens);
		if (match != null && match.getEndIndex() == tokens.size()) {
			addGroup(match, 0, guards.nullIfTrue(), guards.nonNullIfFalse());
			addGroup(match, 1, guards.nonNullIfTrue(), guards.nullIfFalse());
		}
		if (typeCheckPattern != null) {
			TokenPatternMatch typeMatch = typeCheckPattern.matchAtStartOf(tokens);
			if (typeMatch != null) {
				addGroup(typeMatch, 1, guards.nonNullIfTrue(), new HashSet<>());
			}
		}
		return guards;
	}

	/** Adds the text of the group (if matched) to both sets. */
	private static void addGroup(TokenPatternMatch match, int group, Set<String> first, Set<String> second) {
		String variable = match.groupString(group);
		if (!variable.isEmpty()) {
			first.add(variable);
			second.add(variable);
		}
	}

	/** Returns guards without facts. */
	private static Guards emptyGuards() {
		return new Guards(new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
	}
}
