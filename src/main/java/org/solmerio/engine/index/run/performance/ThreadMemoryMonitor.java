/*
 * Samples per-thread memory allocation in a daemon thread that starts itself in the constructor
 * and then loops forever, sleeping a fixed interval between samples. Callers register a thread
 * with startRecording and later read its largest sample with getMaxMemoryBytes. The sampler loop
 * and callers share one map, and every access to it is synchronized on this instance.
 */
package org.solmerio.engine.index.run.performance;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Regularly samples the allocated memory of the selected threads to measure the amount of memory allocated during the
 * execution of a certain task.
 */
public class ThreadMemoryMonitor extends Thread implements IThreadMemoryMonitor {
	private final ThreadMXBean threadMxBean;
	private Map<Long, Long> maxMemoryBytesByThreadId = new HashMap<>();
	private final long monitoringIntervalMilliSeconds;

	public ThreadMemoryMonitor(long monitoringIntervalMilliSeconds) throws UnsupportedOperationException {
		this.monitoringIntervalMilliSeconds = monitoringIntervalMilliSeconds;
		java.lang.management.ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
		// Allocation counters exist only on the com.sun extension of the bean, so other beans are
		// rejected.
		if (!(threadMxBean instanceof ThreadMXBean) || !((ThreadMXBean) threadMxBean).isThreadAllocatedMemorySupported()) {
			throw new UnsupportedOperationException("Thread memory monitoring is not supported!");
		}
		this.threadMxBean = (ThreadMXBean) threadMxBean;
		if (!this.threadMxBean.isThreadAllocatedMemoryEnabled()) {
			this.threadMxBean.setThreadAllocatedMemoryEnabled(true);
		}
		// As a daemon thread, this monitor does not keep the JVM alive.
		setDaemon(true);
		setName("Memory monitoring thread");
		start();
	}

	/** Runs the memory monitoring loop. */
	@Override
	public void run() {
		while (true) {
			updateThreadMemory();
			ThreadUtils.sleep(monitoringIntervalMilliSeconds);
		}
	}

	private synchronized void updateThreadMemory() {
		// The keys are copied into an array so that ids[i] matches memory[i].
		long[] ids = maxMemoryBytesByThreadId.keySet().stream().mapToLong(x -> x).toArray();
		long[] memory = threadMxBean.getThreadAllocatedBytes(ids);

		for (int i = 0; i < ids.length; i++) {
			// Example: a stored value of 4096 and a new sample of 3000 keep 4096.
			maxMemoryBytesByThreadId.merge(ids[i], memory[i], Math::max);
		}
	}

	@Override
	public synchronized void startRecording(long threadId) {
		maxMemoryBytesByThreadId.put(threadId, 0L);
	}

	@Override
	public synchronized long getMaxMemoryBytes(long threadId) {
		return maxMemoryBytesByThreadId.getOrDefault(threadId, 0L);
	}
}
