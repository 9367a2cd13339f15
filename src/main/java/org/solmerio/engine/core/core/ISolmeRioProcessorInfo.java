package org.solmerio.engine.core.core;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Information on and services of the environment a processor runs in. */
public interface ISolmeRioProcessorInfo {

	/** Returns the logger of the processor. */
	ISolmeRioLogger getLogger();

	/** Returns the monitor for profiling sections of the processor's work. */
	IProfilingMonitor getProfilingMonitor();

	/**
	 * Returns a new file in the temporary directory of the execution, whose name is made of the
	 * prefix, a unique part and the suffix. The file itself is not created.
	 */
	CanonicalFile getTempFile(String prefix, String suffix) throws SolmeRioException;

	/**
	 * Registers a hook that is run when the execution shuts down. If onlyAfterSuccess is true, the
	 * hook is skipped if the processor failed.
	 */
	void registerShutdownHook(IShutdownHook hook, boolean onlyAfterSuccess);
}
