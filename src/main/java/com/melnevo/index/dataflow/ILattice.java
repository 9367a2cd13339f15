package com.melnevo.index.dataflow;

/** A lattice of the values that a data flow analysis computes per key. */
public interface ILattice<ValueT> {

	/** Returns the least element. */
	ValueT getBottom();

	/** Returns the least upper bound (join) of two values. */
	ValueT leastUpperBound(ValueT first, ValueT second);
}
