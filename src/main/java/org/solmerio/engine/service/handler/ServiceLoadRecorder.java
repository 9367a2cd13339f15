package org.solmerio.engine.service.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Records and regularly persists service load.
 * 
 */
public class ServiceLoadRecorder {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Granularity of persistence, currently 1min */
	private static final long ONE_MINUTE = 60000L;

	/** One instance CCSM wide */
	private static ServiceLoadRecorder instance;

	/** Service call count since last persist run */
	private final AtomicInteger serviceCallCount = new AtomicInteger();

	/** Last access time by user */
	private final Map<String, Long> userLastActiveTime = new HashMap<>();

	/** Last activity Index */
	private final UserLastActivityIndex lastActivityIndex;

	/** Project Index */
	private final ProjectIndex projectIndex;

	/** Service load index */
	private final ServiceLoadIndex serviceLoadIndex;

	/** Runs the {@link LoadPersisterTask} regularly */
	private final Timer persisterTimer;

	/** Index to persist project <-> user accesses */
	private final ProjectUserActivityIndex projectUserActivityIndex;

	/** Stores all accesses by user and project since last persist run */
	private final SetMap<String, String> userActivity = new SetMap<>();

	/** Constructor, starting timer */
	/* package */ ServiceLoadRecorder(ServiceLoadIndex serviceLoadIndex, UserLastActivityIndex lastActivityIndex,
			ProjectUserActivityIndex projectUserActivityIndex, ProjectIndex projectIndex) {
		// Only one instance may exist at a time; getInstance returns it.
		CCSMAssert.isTrue(instance == null, "May only be instantiated once!");

		instance = this;

		this.lastActivityIndex = lastActivityIndex;
		this.serviceLoadIndex = serviceLoadIndex;
		this.projectUserActivityIndex = projectUserActivityIndex;
		this.projectIndex = projectIndex;

		// Daemon thread, so the timer does not keep the JVM alive. The first run is one minute
		// after construction.
		persisterTimer = new Timer(true);
		persisterTimer.scheduleAtFixedRate(new LoadPersisterTask(), ONE_MINUTE, ONE_MINUTE);
	}

	/***
	 * Ensures that the singleton instance has been destroyed. This is used only
	 * for tests.
	 */
	public static void test_ensureDestroyed() {
		// Cancelling the timer stops the previous instance's task before a new one can be created.
		if (instance != null) {
			instance.persisterTimer.cancel();
			instance = null;
		}
	}

	/** Returns the instance. */
	public static ServiceLoadRecorder getInstance() {
		CCSMAssert.isNotNull(instance, "Must instantiate class first!");
		return instance;
	}

	/** Update time */
	public void updateUserAccess(String project, String username) {
		long currentTimeMillis = System.currentTimeMillis();
		synchronized (userLastActiveTime) {
			userLastActiveTime.put(username, currentTimeMillis);
		}

		// The user's last access is recorded even when the request has no project.
		if (project == null) {
			return;
		}

		synchronized (userActivity) {
			userActivity.add(project, username);
		}
	}

	/** Increases the service call count */
	public void incServiceCalls() {
		serviceCallCount.incrementAndGet();
	}

	/** Persists data in regular intervals */
	private class LoadPersisterTask extends TimerTask {

		@Override
		public void run() {
			try {
				// One storage failure skips the remaining steps of this run; the timer still runs
				// again next minute.
				persistServiceCallCount();
				persistAndCleanLastAccessTime();
				persistProjectActivity();
			} catch (StorageException e) {
				LOGGER.error("Could not persist current load: " + e.getMessage(), e);
			}
		}

		/** Resets the service count. */
		private void persistServiceCallCount() throws StorageException {
			// Reading and clearing in one atomic step keeps calls counted between the read and the
			// reset.
			int serviceCalls = serviceCallCount.getAndSet(0);
			serviceLoadIndex.updateServiceCalls(System.currentTimeMillis(), serviceCalls);
		}

		/** Persists the last user activity time map and cleans it. */
		private void persistAndCleanLastAccessTime() throws StorageException {
			// Currently, we consider all users active within the last minute to
			// be active.
			long entryCutoff = System.currentTimeMillis() - ONE_MINUTE;

			// We are using a copy mechanism here to avoid holding the lock
			// during database operations
			PairList<String, Long> values;
			synchronized (userLastActiveTime) {
				// The copy is taken before stale users are removed, so users idle for more than
				// one minute are still written in this run and dropped from later ones.
				values = new PairList<>(userLastActiveTime);

				List<String> removeKeys = CollectionUtils.filterAndMap(userLastActiveTime.entrySet(),
						entry -> entry.getValue() < entryCutoff, Map.Entry::getKey);

				userLastActiveTime.keySet().removeAll(removeKeys);
			}

			lastActivityIndex.setValues(values);
		}

		/** Persists the project activity and cleans it */
		private void persistProjectActivity() throws StorageException {
			long timestamp = System.currentTimeMillis();
			// We are using a copy mechanism here to avoid holding the lock
			// during database operations
			SetMap<String, String> userActivityCopy;
			synchronized (userActivity) {
				// Clearing under the same lock means each access is persisted exactly once, by the
				// next run.
				userActivityCopy = new SetMap<>(userActivity);

				userActivity.clear();
			}

			for (String projectIdOrAlias : userActivityCopy.getKeys()) {
				ProjectInfo projectInfo = projectIndex.resolveProject(projectIdOrAlias);
				// Keys the project index cannot resolve are dropped.
				if (projectInfo == null) {
					continue;
				}

				projectUserActivityIndex.recordActivity(projectInfo.getId(),
						userActivityCopy.getCollection(projectIdOrAlias), timestamp);

				// Activity is recorded under the project ID and again under its alias, if it has
				// one.
				if (projectInfo.getAlias() != null) {
					projectUserActivityIndex.recordActivity(projectInfo.getAlias(),
							userActivityCopy.getCollection(projectIdOrAlias), timestamp);
				}
			}
		}

	}
}
