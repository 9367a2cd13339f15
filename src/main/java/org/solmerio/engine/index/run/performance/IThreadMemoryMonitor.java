package org.solmerio.engine.index.run.performance;

/**
 * Monitors the maximum memory used by a thread.
 */
public interface IThreadMemoryMonitor {

	/**
	 * Interval in milliseconds for memory monitoring. Only if this is set to a
	 * value > 0, a {@link ThreadMemoryMonitor} is used; otherwise monitoring is
	 * disabled.
	 */
	long MEMORY_MONITORING_INTERVAL_MILLIS = Long.getLong("com.melnevo.memory_monitoring_interval_millis", -1);
	
	/** Singleton to use. */
	IThreadMemoryMonitor MEMORY_MONITOR = create();
	
	/** Factory method to create suitable instance. */
	static IThreadMemoryMonitor create() {
		// The interval comes from a system property defaulting to -1, so monitoring stays off
		// unless a positive interval is configured at startup.
		if (MEMORY_MONITORING_INTERVAL_MILLIS <= 0) {
			return new EmptyThreadMemoryMonitor();
		} else {
			// The interval is read once when the interface is initialized; changing the property
			// later has no effect on the singleton.
			return new ThreadMemoryMonitor(MEMORY_MONITORING_INTERVAL_MILLIS);
		}
	}

	/**
	 * Starts recording for the given thread.
	 */
	void startRecording(long id);

	/**
	 * Returns the maximum memory in bytes between {@link #startRecording(long)} and this
	 * call.
	 */
	long getMaxMemoryBytes(long id);

}
