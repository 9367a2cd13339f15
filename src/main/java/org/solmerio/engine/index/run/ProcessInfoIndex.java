package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index storing the most recent information on all server processes.
 */
public class ProcessInfoIndex extends
		SerializationBasedValueIndexBase<ProcessInfoIndex.ProcessInfo> {

	/** The name of the index. */
	public static final String INDEX_NAME = "process-info";

	/** {@inheritDoc} */
	public ProcessInfoIndex(IStore store) {
		super(store);
	}

	/** Records the current state of a process. */
	public void recordCurrentState(String processName)
			throws StorageException {
		// The process name is the key, so each call replaces the previous record for that process
		// and the index holds only the latest snapshot.
		setValue(processName, new ProcessInfo(processName));
	}

	/**
	 * Rcds information on the current state of a process. Information is kept in
	 * a compact way for quick serialization.
	 */
	public static class ProcessInfo implements Serializable {

		/** Version . */
		private static final long serialVersionUID = 1L;

		/** The total memory in MB. */
		private final long totalMemory;

		/** The currently used memory in MB. */
		private final long usedMemory;

		/** The percentage of used memory. */
		private final double usedMemoryPercent;

		/** The name of the process. */
		private final String name;

		/** The percentage of the memory used. */
		public static double calculatePercentage(long used, long total) {
			// The result is a fraction, not a percent: 512 used of 2048 total gives 0.25. A total
			// of 0 yields NaN or Infinity rather than an exception.
			return (double) used / total;
		}

		/** The names of the current threads. */
		private final List<String> threads = new ArrayList<>();

		/** Constructor. */
		public ProcessInfo(String processName) {
			this.name = processName;

			Runtime runtime = Runtime.getRuntime();
			totalMemory = byteToMegabyte(runtime.maxMemory());
			long freeMemory = runtime.freeMemory();
			// The used bytes of the allocated heap are truncated to whole megabytes after subtracting.
			usedMemory = byteToMegabyte(runtime.totalMemory() - freeMemory);
			usedMemoryPercent = calculatePercentage(usedMemory, totalMemory);

			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			for (Thread thread : threads) {
				this.threads.add(thread.getName());
			}
			// Sorting gives a stable alphabetical order independent of the iteration order of the
			// thread map.
			Collections.sort(this.threads);
		}

	}

	/** Converts bytes to megabytes (power of 2 conversion). */
	public static long byteToMegabyte(long bytes) {
		// Integer division truncates: 1,572,864 bytes gives 1, and anything under 1,048,576 bytes
		// gives 0.
		return bytes / (1 * 1024 * 1024);
	}
	
	/**
	 * Clear the index. This is useful to prevent the index from growing for ever.
	 */
	public void clear() throws StorageException {
		// Removes every key present at the time of the call.
		removeValues(getAllKeys());
	}
}
