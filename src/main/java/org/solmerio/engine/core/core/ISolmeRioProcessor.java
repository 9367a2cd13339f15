package org.solmerio.engine.core.core;

/**
 * A processor: after its parameters are set and {@link #init(ISolmeRioProcessorInfo)} is called,
 * {@link #process()} does its work and returns the processor's output (may be null).
 */
public interface ISolmeRioProcessor {

	/** Initializes the processor with information on its execution environment. */
	void init(ISolmeRioProcessorInfo processorInfo) throws SolmeRioException;

	/** Performs the processor's work and returns its result. */
	Object process() throws SolmeRioException;
}
