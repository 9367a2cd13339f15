package org.solmerio.engine.index.run;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Thread that inserts scheduled triggers when appropriate. It checks each
 * minute if scheduled options were added or need to be fired.
 */
public class ScheduledTriggersThread extends ShutdownManagerAwareThread {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Reference to the scheduler. */
	private final Scheduler scheduler;

	/** The last minute used in the scheduling. */
	private long previousMinute = 0;

	/** Constructor. */
	public ScheduledTriggersThread(Scheduler scheduler) {
		this.scheduler = scheduler;
		setName("Scheduler ScheduledTriggersThread");
		setDaemon(true);
	}

	/** Periodic inserting action. */
	@Override
	public void loop() {
		long currentTimeMillis = System.currentTimeMillis();
		// Integer division gives whole minutes since the epoch, so scheduling runs at most once
		// per minute.
		long minute = currentTimeMillis / 1000 / 60;
		// If the clock is set back, scheduling pauses until the minute passes previousMinute
		// again.
		if (minute > previousMinute) {
			previousMinute = minute;
			try {
				performScheduling(currentTimeMillis);
			} catch (StorageException e) {
				LOGGER.error("Could not schedule maintenance triggers due to storage system failure!", e);
			}
		}
		// Polling every second means a new minute is picked up within about a second.
		ThreadUtils.sleep(1000);
	}

	/**
	 * Performs the scheduling of option triggers and periodic maintenance
	 * scheduled jobs.
	 */
	private void performScheduling(long currentTimeMillis) throws StorageException {
		List<JobDescriptor> jobs = ScheduleOptionUtils.getOptionScheduledJobs(currentTimeMillis, scheduler.storageSystemProvider);
		jobs.addAll(PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(currentTimeMillis));
		if (jobs.isEmpty()) {
			return;
		}

		/*
		 * Scheduling is skipped once the shutdown has started.
		 */
		synchronized (scheduler.state) {
			if (!scheduler.shutdownLock.enterNoShutdownRegion()) {
				return;
			}
			try {
				// The work is recorded as busy time in the scheduler's utilization.
				scheduler.state.beginBusyPhase();
				scheduler.state.scheduleMaintenanceJobs(jobs, scheduler.storageSystemProvider);
			} finally {
				// Waiting and leaving the region sit in finally, so a failure does not leave the
				// state marked busy or block shutdown.
				scheduler.state.beginWaitingPhase();
				scheduler.shutdownLock.exitNoShutdownRegion();
			}
		}
	}
}
