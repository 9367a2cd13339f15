/*
 * No-op memory monitor that IThreadMemoryMonitor.create() picks when the monitoring interval is
 * not positive.
 */
package org.solmerio.engine.index.run.performance;

public class EmptyThreadMemoryMonitor implements IThreadMemoryMonitor {

	@Override
	public void startRecording(long id) {
		// No-op. Disabled.
	}

	/**
	 * Always 0, since startRecording stores nothing to measure against.
	 */
	@Override
	public long getMaxMemoryBytes(long id) {
		// Dummy value. Disabled.
		return 0;
	}
}
