/*
 * Collects numeric health metrics for five components: scheduler, workers, users, projects and the
 * product version. Each constant returns name/value pairs whose names leave out its namePrefix;
 * the metric services add that prefix when formatting output. Values are read fresh on each call
 * from global indexes, the license singleton and the version enum. So the constants share no state
 * and can be reported in any order or picked by name. Counts are returned as doubles so that every
 * metric fits one output format.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.SchedulerStatusSummary;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.engine.service.user.UserLastActivityService;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Health metrics for individual system components. */
public enum ESystemHealthMetric {
	/** Metrics for scheduler load and queue size. */
	SCHEDULER("scheduler") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
			WorkerIndex workerIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null);
			SchedulerStatusSummary status = workerIndex.getSchedulerInformationAccess().getStatusSummary();
			// Returning an empty list makes the services emit no scheduler lines for this call
			// instead of failing.
			if (status == null) {
				// No summary is stored while the scheduler assigns nothing (e.g. without a valid license).
				return new PairList<>();
			}
			// load is the summary's utilization as is; the queue size is converted to double to
			// fit the list type.
			PairList<String, Double> metrics = PairList.from("load", status.getUtilization());
			metrics.add("queue-size", (double) status.getJobQueueSize());

			return metrics;
		}
	},

	/** Metrics for worker busyness. */
	WORKERS("workers") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
			WorkerIndex workerIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null);
			PairList<String, WorkerStatus> status = workerIndex.getWorkerStatusAccess().listWorkers();

			// A worker counts as idle when its busy time is under 20 ms; busy times of 5, 19 and
			// 20 ms give an idle-count of 2.
			int idleWorkers = 0;
			double utilizationSum = 0;
			for (int i = 0; i < status.size(); i++) {
				if (status.getSecond(i).getBusyTimeMillis() < 20) {
					idleWorkers++;
				}

				utilizationSum += status.getSecond(i).getUtilization();
			}
			PairList<String, Double> metrics = PairList.from("count", (double) status.size());
			metrics.add("idle-count", (double) idleWorkers);
			// Average load over all workers; Math.max avoids a division by zero, so with no
			// workers load is 0 rather than NaN. Utilizations 0.2 and 0.6 give 0.4.
			metrics.add("load", utilizationSum / Math.max(1, status.size()));

			return metrics;
		}
	},

	/** Metrics for user counts, active users etc. */
	USERS("users") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
			// Without a license the licensed count is reported as 0 rather than left out.
			int licensedUsers = 0;
			if (LicenseManager.getInstance().getLicense() != null) {
				licensedUsers = LicenseManager.getInstance().getLicense().getNumUsers();
			}
			PairList<String, Double> metrics = PairList.from("licensed", (double) licensedUsers);

			UserIndex userIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);
			metrics.add("enabled", (double) userIndex.getEnabledUserCount());

			UserLastActivityIndex userLastActivityIndex = serviceInfo.getGlobalStorageSystem()
					.openGlobalIndex(UserLastActivityIndex.class, null);
			// The timestamps are fetched once and reused for the three windows of 1, 30 and 365
			// days.
			List<Long> lastActivityTimestamps = userLastActivityIndex.getAllEntries().extractSecondList();
			metrics.add("active.last-day", (double) UserLastActivityService
					.calculateActiveUsers(DateUtils.daysToMilliseconds(1), lastActivityTimestamps));
			metrics.add("active.last-month", (double) UserLastActivityService
					.calculateActiveUsers(DateUtils.daysToMilliseconds(30), lastActivityTimestamps));
			metrics.add("active.last-year", (double) UserLastActivityService
					.calculateActiveUsers(DateUtils.daysToMilliseconds(365), lastActivityTimestamps));

			return metrics;
		}
	},

	/** Metrics for projects counts. */
	PROJECTS("projects") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException {
			ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
			// Loads every project entry only to count them.
			int projectCount = projectIndex.getAllEntries().size();
			return PairList.from("count", (double) projectCount);
		}
	},

	/** Metric containing the Melnevo version. */
	VERSION("version") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) {
			// An empty name makes both services emit this value under the bare prefix version.
			return PairList.from("", (double) EMelnevoVersion.CURRENT_VERSION.toMetric());
		}
	};

	/**
	 * Joined with each reported name, e.g. users and active.last-day become users.active.last-day
	 * in plain output and users_active_last_day in Prometheus output.
	 */
	private final String namePrefix;

	ESystemHealthMetric(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * Reports the metrics. Returns a pairlist with names and values. The name part should not contain the prefix returned by {@link #getNamePrefix()}.
	 */
	public abstract PairList<String, Double> reportMetrics(ISolmeRioServiceInfo serviceInfo) throws StorageException;

	/** Returns the prefix for the metric names. */
	public String getNamePrefix() {
		return namePrefix;
	}
}
