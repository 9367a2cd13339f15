package org.solmerio.engine.persistence.index.keyed.query.tree;

/**
 * Base class for binary operations.
 */
public abstract class BinaryQueryBase implements IQuery {

	/** The left hand side. */
	protected final IQuery leftHandSide;

	/** The right hand side. */
	protected final IQuery rightHandSide;

	/** Create new binary query. */
	public BinaryQueryBase(IQuery leftQuery, IQuery rightQuery) {
		this.leftHandSide = leftQuery;
		this.rightHandSide = rightQuery;
	}

	@Override
	public String toString() {
		// Each binary node wraps itself in parentheses, e.g. "(a && (b && c))", so nesting stays
		// visible in the text.
		return "(" + leftHandSide + " " + getReadableOperator() + " " + rightHandSide + ")";
	}

	/** Returns the operator as it should be represented in the textual representation. */
	protected abstract String getReadableOperator();

}
