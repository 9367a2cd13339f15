package org.solmerio.engine.core.core;

/** Work to be done when the execution of a processor shuts down, e.g. closing connections. */
public interface IShutdownHook {

	/** Performs the shutdown work. */
	void performShutdown() throws SolmeRioException;
}
