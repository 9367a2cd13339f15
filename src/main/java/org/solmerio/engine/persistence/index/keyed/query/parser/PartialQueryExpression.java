package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.IAttributeOperand;

/**
 * Part of a query leaf. Describes an operand in a query expression, such as an attribute or map list access.
 */
public class PartialQueryExpression {

	private final IAttributeOperand operand;
	private final List<QueryToken> remainingTokens;

	/**
	 * The remaining tokens start right after the operand, e.g. the operator and right side of
	 * "Status=Open".
	 */
	public PartialQueryExpression(IAttributeOperand operand, List<QueryToken> remainingTokens) {
		this.operand = operand;
		this.remainingTokens = remainingTokens;
	}

	public IAttributeOperand getOperand() {
		return operand;
	}

	public List<QueryToken> getRemainingTokens() {
		return remainingTokens;
	}
}
