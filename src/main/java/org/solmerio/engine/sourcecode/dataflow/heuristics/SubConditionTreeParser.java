package org.solmerio.engine.sourcecode.dataflow.heuristics;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.dataflow.heuristics.ConditionTreeNode.EOperator;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This parser extracts a sub condition tree from a token list. The tokens are
 * split into multiple sub-conditions by determining the top level boolean
 * operator tokens of the condition. These tokens are then organized into a
 * condition tree with the simple operands/conditions as leaves. Applying this
 * recursively we reach a simple condition, as soon as we have no operator
 * token left.
 */
public class SubConditionTreeParser {

	/** Maps tokens to operators of the condition tree. */
	private final IOperatorMapper mapper;

	/** Token class for opening parenthesis. */
	private final ETokenType openingParenthesisToken;

	/** Token class for closing parenthesis. */
	private final ETokenType closingParenthesisToken;

	/** Constructor. */
	public SubConditionTreeParser(IOperatorMapper mapper, ETokenType openingParenthesisToken,
			ETokenType closingParenthesisToken) {
		this.mapper = mapper;
		this.openingParenthesisToken = openingParenthesisToken;
		this.closingParenthesisToken = closingParenthesisToken;
	}

	/**
	 * Creates a condition tree of a condition.
	 */
	public ConditionTreeNode parse(List<IToken> tokens) {
		return parseExpression(tokens);
	}

	/** Removes unnecessary tokens from the condition. */
	protected List<IToken> cleanUpTokens(List<IToken> tokens) {
		Condition condition = new Condition(tokens);
		condition.cleanupParentheses();
		return condition.getTokens();
	}

	/**
	 * Tries parsing an expression.
	 * 
	 * Splits the expression into multiple sub-expressions for each top level
	 * boolean operator. If the expression does not contain any of these
	 * operators, we create simple condition that represents a leaf in the
	 * tree.
	 */
	protected ConditionTreeNode parseExpression(List<IToken> tokens) {
		// Parentheses are stripped first, so "(a && b)" splits on its inner && instead of being
		// seen as one nested operand.
		tokens = cleanUpTokens(tokens);

		List<EOperator> operators = new ArrayList<>();
		List<List<IToken>> subExpressions = new ArrayList<>();

		// Boundaries for expression slice
		int expressionStartIndex = 0;

		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 0,
				Arrays.asList(openingParenthesisToken), Arrays.asList(closingParenthesisToken));

		while (iterator.hasNext()) {
			iterator.next();
			EOperator operator = mapper.getOperator(tokens, iterator.getCurrentIndex());

			// Operators inside parentheses belong to a nested sub-expression and are handled by
			// recursion. NOT is unary and never splits operands, so it stays inside its
			// sub-expression.
			if (!iterator.isTopLevel() || operator == null || operator == EOperator.NOT) {
				continue;
			}

			operators.add(operator);
			// subList is a view on the cleaned list, not a copy; the slice excludes the operator
			// token itself.
			subExpressions.add(tokens.subList(expressionStartIndex, iterator.getCurrentIndex()));

			expressionStartIndex = iterator.getCurrentIndex() + 1;
		}

		// Got a simple condition, no operators found
		if (expressionStartIndex == 0) {
			return parseNonBinaryExpression(tokens);
		}

		// Parse the remaining expression after the last operator
		subExpressions.add(tokens.subList(expressionStartIndex, tokens.size()));

		return parseBinaryOperatorExpression(operators, subExpressions);
	}

	/**
	 * Creates a parse tree from parsed sub-expressions ordered by appearance in
	 * a condition.
	 * 
	 * If there are two operators of the same type in a row they are put into
	 * the same tree level. Otherwise we create a new level. For example
	 * 
	 * @formatter:off
	 * a && b && c || d || e
	 * @formatter:on
	 * 
	 * <pre>
	 *        AND
	 *       / | \
	 *      a  b  OR
	 *           / | \
	 *          c  d  e
	 * </pre>
	 */
	protected ConditionTreeNode parseBinaryOperatorExpression(List<EOperator> operators,
			List<List<IToken>> subExpressions) {
		ConditionTreeNode root = new ConditionTreeNode();
		root.setOperator(operators.get(0));

		ConditionTreeNode parent = root;

		// Each operator i is paired with the slice before it; the last slice has no following
		// operator and is added after the loop.
		for (int i = 0; i < operators.size(); i++) {
			ConditionTreeNode node = parseExpression(subExpressions.get(i));
			EOperator operator = operators.get(i);

			// Only equal adjacent operators share a level; any change of operator nests all
			// following operands under a new child. Example: "a || b && c" yields OR(a, AND(b,
			// c)).
			if (operator == parent.getOperator()) {
				parent.addChild(node);

			} else {
				ConditionTreeNode newParent = new ConditionTreeNode();
				newParent.setOperator(operator);
				newParent.addChild(node);

				parent.addChild(newParent);
				parent = newParent;
			}
		}

		// Parse the remaining expression
		parent.addChild(parseExpression(CollectionUtils.getLast(subExpressions)));
		return root;
	}

	/**
	 * Tries parsing an expression that does not contain any boolean operator.
	 * 
	 * If the expression starts with a {@code !} token last operator is
	 * {@code !} which manipulates all following expressions, therefore we
	 * create sub a condition tree from the remaining expression. Otherwise we
	 * have a simple expression and add all tokens to the leaf.
	 */
	private ConditionTreeNode parseNonBinaryExpression(List<IToken> tokens) {
		// Cleaning again can expose a leading NOT that was hidden behind outer parentheses.
		tokens = cleanUpTokens(tokens);

		if (TokenStreamUtils.startsWith(tokens, ETokenType.NOT)) {
			return parseNotExpression(tokens);
		}

		ConditionTreeNode simpleConditionNode = new ConditionTreeNode();
		simpleConditionNode.appendTokens(tokens);
		return simpleConditionNode;
	}

	/**
	 * Parse an expression with the last operator {@code !}.
	 * 
	 * Each further consecutive {@code !} token creates a nested NOT node.
	 */
	private ConditionTreeNode parseNotExpression(List<IToken> tokens) {
		ConditionTreeNode root = new ConditionTreeNode();
		root.setOperator(EOperator.NOT);
		ConditionTreeNode parent = root;

		// Starts at 1 because the root already stands for the first NOT token. For "NOT NOT x" the
		// result is NOT(NOT(x)).
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.NOT) {
				ConditionTreeNode node = new ConditionTreeNode();
				node.setOperator(EOperator.NOT);
				parent.addChild(node);
				parent = node;
			} else {
				// Recursion lets the negated rest contain binary operators, e.g. "NOT (a AND b)".
				ConditionTreeNode leaf = parseExpression(cleanUpTokens(tokens.subList(i, tokens.size())));
				parent.addChild(leaf);
				break;
			}
		}

		return root;
	}

	public interface IOperatorMapper {
		EOperator getOperator(List<IToken> tokens, int index);
	}

}
