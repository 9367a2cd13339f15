package com.melnevo.index.dataflow;

import java.util.function.Supplier;

/** The data flow analyses that create findings. */
public enum EDataflowAnalysis {

	/** Values written to variables and never read. */
	DEAD_STORE(DeadStoreAnalysis::new),

	/** Dereferences of variables that may be null. */
	NULL_POINTER(NullPointerAnalysis::new);

	/** Creates the analysis. */
	private final Supplier<IDataflowAnalysis> factory;

	/** Constructor. */
	EDataflowAnalysis(Supplier<IDataflowAnalysis> factory) {
		this.factory = factory;
	}

	/** Creates a new instance of the analysis (analyses keep state per run, so each run needs its own). */
	public IDataflowAnalysis createAnalysis() {
		return factory.get();
	}
}
