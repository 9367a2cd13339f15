/*
 * Builds a tree of ConditionTreeNode objects from a condition's token list by splitting it at
 * top-level binary operators and recursing into each operand. parseExpression strips outer
 * parentheses, uses the nesting-aware iterator so operators inside parentheses are skipped, and
 * hands the operands to parseBinaryOperatorExpression. Expressions with no top-level split become
 * leaf nodes or NOT chains. The language-specific mapper decides which tokens count as operators.
 */
package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode.EOperator;
import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class SubConditionTreeParser  {

	/** Maps the token at a given index to its operator, if it is one. */
	public interface IOperatorMapper {
		EOperator getOperator(List<IToken> tokenList, int index);
	}

	/**
	 * Decides per token index whether a token is an operator; a null result means it is not one.
	 */
	private final IOperatorMapper mapper;
	
	/**
	 * Passed to the iterator so it can track nesting depth and only split at depth zero.
	 */
	private final ETokenType openingParenthesisToken;
	
	private final ETokenType closingParenthesisToken;

	/**
	 * Initializes a new parser with a specific language mapper
	 */
	public SubConditionTreeParser(IOperatorMapper mapper,
			ETokenType openingParenthesisToken, ETokenType closingParenthesisToken) {
		this.mapper = mapper;
		this.openingParenthesisToken = openingParenthesisToken;
		this.closingParenthesisToken = closingParenthesisToken;
	}

	
	/**
	 * Converts the given subtoken list into a tree.
	 */
	public ConditionTreeNode parse(List<IToken> originalTokens) {
		return parseExpression(originalTokens);
	}


	/** Remove parentheses touching the border of the expression. */
	protected List<IToken> cleanUpTokens(List<IToken> originalTokens) {
		// Outer parentheses are stripped so that an input like "(a AND b)" exposes its AND at top
		// level instead of staying one leaf.
		Condition condition = new Condition(originalTokens);
		condition.cleanupParentheses();
		return condition.getTokens();
	}
	
	
	/**
	 * Parses the expression.
	 */
	protected ConditionTreeNode parseExpression(List<IToken> tokens) {
		tokens = cleanUpTokens(tokens);
		List<EOperator> operators = new ArrayList<>();
		List<List<IToken>> subExpressions = new ArrayList<>();
		int start = 0;
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(
				tokens, 0, Arrays.asList(openingParenthesisToken),
				Arrays.asList(closingParenthesisToken));
		while (iterator.hasNext()) {
			iterator.next();
			// NOT is skipped here because it does not separate two operands; leading NOTs are
			// handled later by parseNonBinaryExpression.
			EOperator operator = mapper.getOperator(tokens, iterator.getCurrentIndex());
			// We ignore NOT operators, since they are rather unary operators.
			if (iterator.isTopLevel() && operator != null
					&& operator != EOperator.NOT) {
				operators.add(operator);
				subExpressions
						.add(tokens.subList(start, iterator.getCurrentIndex()));
				// The operator token itself is left out of both neighbouring operands.
				start = iterator.getCurrentIndex() + 1;
			}
		}

		// Do not parse a binary if no separation occurred.
		if (start == 0) {
			return parseNonBinaryExpression(tokens);
		}

		// The operand after the last operator is never added inside the loop, so it is appended
		// here, giving one more operand than operators.
		subExpressions.add(tokens.subList(start, tokens.size()));

		return parseBinaryOperatorExpression(operators, subExpressions);
	}

	/**
	 * Creates a tree encoding for an expression with binary operators.
	 */
	protected ConditionTreeNode parseBinaryOperatorExpression(List<EOperator> operators,
			List<List<IToken>> subExpressions) {
		ConditionTreeNode root = new ConditionTreeNode();
		root.setOperator(operators.get(0));
		ConditionTreeNode currentNode = root;
		// Each operand is attached just before its operator; a change of operator opens a nested
		// node. For "a AND b OR c": root AND gets a, then a new OR node gets b and hangs under
		// root, and c is added after the loop, giving AND(a, OR(b, c)).
		for (int i = 0; i < operators.size(); i++) {
			ConditionTreeNode child = parseExpression(subExpressions.get(i));
			EOperator operator = operators.get(i);
			if (operator == currentNode.getOperator()) {
				currentNode.addChild(child);
			} else {
				ConditionTreeNode operatorNode = new ConditionTreeNode();
				operatorNode.setOperator(operator);
				operatorNode.addChild(child);
				currentNode.addChild(operatorNode);
				currentNode = operatorNode;
			}
		}
		// The final operand always goes to the most deeply nested operator node.
		currentNode.addChild(parseExpression(CollectionUtils
				.getLast(subExpressions)));
		return root;
	}

	/**
	 * Parses non-binary condition expressions.
	 */
	private ConditionTreeNode parseNonBinaryExpression(List<IToken> tokens) {
		tokens = cleanUpTokens(tokens);
		// The NOT check uses the token type directly, not the mapper.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.NOT)) {
			return parseNotExpression(tokens);
		}

		ConditionTreeNode node = new ConditionTreeNode();
		node.appendTokens(tokens);
		return node;
	}

	/**
	 * Parses NOT expressions. Consecutive NOTs form a chain of NOT nodes.
	 */
	private ConditionTreeNode parseNotExpression(List<IToken> tokens) {
		ConditionTreeNode root = new ConditionTreeNode();
		root.setOperator(EOperator.NOT);
		ConditionTreeNode currentNode = root;
		// For "NOT NOT x", i=1 adds a nested NOT, and i=2 parses [x] under it. If every token is
		// NOT, the chain ends without an operand.
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.NOT) {
				ConditionTreeNode node = parseExpression(cleanUpTokens(tokens.subList(i, tokens.size())));
				currentNode.addChild(node);
				break;
			}
			ConditionTreeNode child = new ConditionTreeNode();
			child.setOperator(EOperator.NOT);
			currentNode.addChild(child);
			currentNode = child;
		}
		return root;
	}

}
