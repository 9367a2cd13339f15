package org.solmerio.engine.index.run.performance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.IProfilingMonitor;

/**
 * Monitors for an entry spent time in a profiled section.
 */
public class SectionProfilingMonitor implements IProfilingMonitor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Section name to start time in nanoseconds. */
	private final Map<String, Long> startNanoTimes = new HashMap<>();

	/**
	 * Section name to spent time in nanoseconds, in the order the sections were
	 * recorded.
	 */
	private final Map<String, Long> spentNanoTimes = new LinkedHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void startProfiling(String sectionName) {
		synchronized (startNanoTimes) {
			// A second start replaces the first start time, so the earlier run of the section is
			// lost.
			if (startNanoTimes.containsKey(sectionName)) {
				LOGGER.warn("Had start profiling event twice for section " + sectionName);
			}
			startNanoTimes.put(sectionName, System.nanoTime());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void stopProfiling(String sectionName) {
		Long startTime;
		synchronized (startNanoTimes) {
			// The start time is removed, so each start is matched by at most one stop.
			startTime = startNanoTimes.remove(sectionName);
		}

		if (startTime == null) {
			LOGGER.warn("Stopped profiling for a section that was not even started: " + sectionName);
			return;
		}

		// nanoTime is used for elapsed time because it is monotonic; repeated runs of a section
		// add up below.
		long time = System.nanoTime() - startTime;

		synchronized (spentNanoTimes) {
			spentNanoTimes.merge(sectionName, time, (a, b) -> a + b);
		}
	}

	/** Appends all recorded sections to the given performance entry. */
	public void appendToEntry(PerformanceDetailEntry performanceEntry) {
		// Iterates without holding the lock, so call it only after all sections have stopped.
		for (Entry<String, Long> entry : spentNanoTimes.entrySet()) {
			// store in milliseconds as the rest of it.
			performanceEntry.addSectionTime(entry.getKey(), Math.round(entry.getValue() / 1e6));
		}
	}
}
