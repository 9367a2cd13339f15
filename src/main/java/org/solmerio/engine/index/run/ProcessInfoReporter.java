package org.solmerio.engine.index.run;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Class that records process information in the {@link ProcessInfoIndex} at
 * regular intervals. This class adheres to the runnable interface for easy
 * multi-threading code.
 */
public class ProcessInfoReporter implements Runnable {

	/** Logger */
	private final static Logger LOGGER = Logger
			.getLogger(ProcessInfoReporter.class);

	/** In milliseconds, how long do we sleep between recording process info. */
	private static final int SLEEP_INTERVAL = 2000;

	/** The name of the reported process. */
	private final String processName;

	/** The index for persisting the process information. */
	private final ProcessInfoIndex infoIndex;

	/** Constructor. */
	private ProcessInfoReporter(String processName, ProcessInfoIndex infoIndex) {
		this.processName = processName;
		this.infoIndex = infoIndex;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		for (;;) {
			try {
				// A failed write is only logged and the loop goes on, so one storage error does
				// not end reporting.
				infoIndex.recordCurrentState(processName);
			} catch (StorageException e) {
				LOGGER.error(
						"Unabe to record information for process '"
								+ processName
								+ "' in the process information index", e);
			}
			try {
				// An interrupt during the sleep is the only way this loop ends.
				Thread.sleep(SLEEP_INTERVAL);
			} catch (InterruptedException e) {
				// if the thread has been interrupted stop reporting
				return;
			}
		}
	}

	/** Starts the recording thread. */
	public static void startThread(String processName, ProcessInfoIndex infoIndex) {
		// Each call starts a new reporter thread; earlier reporters for the same name keep
		// running.
		Thread thread = new Thread(new ProcessInfoReporter(processName,
				infoIndex), "Process info reporter for " + processName);

		// this is a daemon thread and can hence be stopped together with the
		// main application
		thread.setDaemon(true);

		thread.start();
	}

}
