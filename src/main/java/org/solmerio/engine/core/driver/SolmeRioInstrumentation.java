package org.solmerio.engine.core.driver;

import org.solmerio.engine.core.core.IProfilingMonitor;

/** Instrumentation of a processor execution, e.g. for profiling. */
public abstract class SolmeRioInstrumentation {

	/** Returns the profiling monitor handed to the processors; null means no profiling. */
	public abstract IProfilingMonitor getProfilingMonitor();
}
