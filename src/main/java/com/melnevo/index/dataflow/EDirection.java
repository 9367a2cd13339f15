package com.melnevo.index.dataflow;

/** The direction in which a data flow analysis propagates its facts. */
public enum EDirection {

	/** Along the control flow, from the entry to the exit. */
	FORWARD,

	/** Against the control flow, from the exit to the entry. */
	BACKWARD
}
