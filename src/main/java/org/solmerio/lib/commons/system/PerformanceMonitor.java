package org.solmerio.lib.commons.system;

/**
 * Measures the time (and optionally the change in used heap memory) between its creation and {@link #stop()}.
 */
public final class PerformanceMonitor {

	/** Whether the used memory is measured as well. */
	private final boolean measureMemory;

	/** The time of creation (from {@link System#nanoTime()}). */
	private final long startNanos;

	/** The used memory at creation, if measured. */
	private final long startMemory;

	/** The time at which {@link #stop()} was called, or -1 while running. */
	private long stopNanos = -1;

	/** The used memory when stopped, if measured. */
	private long stopMemory;

	/** Constructor; starts the measurement. */
	private PerformanceMonitor(boolean measureMemory) {
		this.measureMemory = measureMemory;
		this.startMemory = measureMemory ? getUsedMemory() : 0;
		this.startNanos = System.nanoTime();
	}

	/** Creates and starts a monitor that measures time only. */
	public static PerformanceMonitor create() {
		return create(false);
	}

	/** Creates and starts a monitor that measures time and, if requested, the change of used heap memory. */
	public static PerformanceMonitor create(boolean measureMemory) {
		return new PerformanceMonitor(measureMemory);
	}

	/** Stops the measurement (if still running) and returns the elapsed milliseconds. */
	public long stop() {
		if (stopNanos < 0) {
			stopNanos = System.nanoTime();
			if (measureMemory) {
				stopMemory = getUsedMemory();
			}
		}
		return getMilliseconds();
	}

	/** Returns the milliseconds elapsed until {@link #stop()} or, while running, until now. */
	public long getMilliseconds() {
		long endNanos = stopNanos < 0 ? System.nanoTime() : stopNanos;
		return (endNanos - startNanos) / 1_000_000;
	}

	/** Returns the currently used heap memory in bytes. */
	private static long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/** Returns the elapsed time and, if measured and stopped, the change of used memory. */
	@Override
	public String toString() {
		String result = getMilliseconds() + " ms";
		if (measureMemory && stopNanos >= 0) {
			result += ", " + (stopMemory - startMemory) / 1024 + " KB memory";
		}
		return result;
	}
}
