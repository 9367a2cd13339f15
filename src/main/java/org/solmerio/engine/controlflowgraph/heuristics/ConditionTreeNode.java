package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node of the tree of a condition: an operator node (and, or, not) with its operands as children,
 * or a leaf with the tokens of an atomic condition.
 */
public class ConditionTreeNode {

	/** The logical operators. */
	public enum EOperator {
		/** Conjunction. */
		AND,
		/** Disjunction. */
		OR,
		/** Negation. */
		NOT
	}

	/** The operator, null for leaves. */
	private EOperator operator;

	/** The operands. */
	private final List<ConditionTreeNode> children = new ArrayList<>();

	/** The tokens of a leaf. */
	private final List<IToken> tokens = new ArrayList<>();

	/** Returns the operator, null for leaves. */
	public EOperator getOperator() {
		return operator;
	}

	/** Sets the operator. */
	public void setOperator(EOperator operator) {
		this.operator = operator;
	}

	/** Adds an operand. */
	public void addChild(ConditionTreeNode child) {
		children.add(child);
	}

	/** Returns the operands. */
	public UnmodifiableList<ConditionTreeNode> getChildren() {
		return CollectionUtils.asUnmodifiable(children);
	}

	/** Appends tokens of the atomic condition of a leaf. */
	public void appendTokens(List<IToken> tokensToAppend) {
		tokens.addAll(tokensToAppend);
	}

	/** Returns the tokens of the atomic condition of a leaf. */
	public UnmodifiableList<IToken> getTokens() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (operator == null) {
			return TokenStreamTextUtils.concatTokenTexts(tokens, " ");
		}
		return operator + children.toString();
	}
}
