package org.solmerio.engine.core.core;

/** Measures the time spent in named sections of a processor's work. */
public interface IProfilingMonitor {

	/** A monitor that records nothing. */
	IProfilingMonitor EMPTY = new IProfilingMonitor() {

		@Override
		public void startProfiling(String sectionName) {
			// records nothing
		}

		@Override
		public void stopProfiling(String sectionName) {
			// records nothing
		}
	};

	/** Starts measuring the named section. */
	void startProfiling(String sectionName);

	/** Stops measuring the named section and adds the time spent to it. */
	void stopProfiling(String sectionName);
}
