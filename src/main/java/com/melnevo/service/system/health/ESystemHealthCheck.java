/*
 * Runs three independent system checks: scheduler liveness and load, free disk space, and license
 * validity. Each returns a status paired with a readable message. Each constant overrides
 * performCheck and builds its result through the private error, warn and ok helpers, which map to
 * CRITICAL, WARNING and OK. Checks read services from the ISolmeRioServiceInfo passed in and from
 * the LicenseManager singleton, and keep no state of their own. So they can run in any order or be
 * picked individually by name.
 */
package com.melnevo.service.system.health;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.run.SchedulerStatusSummary;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/** Checks for general system health. */
public enum ESystemHealthCheck {
	/** Check if scheduler is up. */
	SCHEDULER {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo) throws StorageException {
			// Opening the global worker index can throw StorageException, which propagates to the
			// caller instead of becoming a CRITICAL result.
			WorkerIndex workerIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null);
			SchedulerStatusSummary status = workerIndex.getSchedulerInformationAccess().getStatusSummary();

			// last refreshed should be only one minute ago
			Date alertDate = new Date(DateUtils.getNow().getTime() - DateUtils.minutesToMilliseconds(1));
			// A missing summary is treated like a stale one; the null test must come first because
			// the second operand dereferences status.
			if (status == null || status.getLastRefreshed().before(alertDate)) {
				return error("Scheduler is down");
			}

			// A utilization of 0.6 yields WARNING, while exactly 0.5 stays OK because the
			// comparison is strict.
			if (status.getUtilization() > 0.5) {
				return warn("Scheduler is heavily loaded! Utilization is " + status.getUtilization());
			}

			return ok("Scheduler is ok");
		}
	},
	/** Check free disk space. */
	DISK {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo) throws StorageException {
			// The current directory is always checked; the database storage directory and the
			// working directory are added only when configured, so the list holds one to three
			// paths, possibly on the same disk.
			List<File> pathsToCheck = new ArrayList<>();
			pathsToCheck.add(new File(".").getAbsoluteFile());
			if (serviceInfo.getServerConfiguration().getDatabaseConfiguration().getStorageDirectory() != null) {
				pathsToCheck.add(serviceInfo.getServerConfiguration().getDatabaseConfiguration().getStorageDirectory());
			}

			String workingDirectory = MelnevoWorkingDirectoryOption
					.getWorkingDirectory(serviceInfo.getRootStorageSystemProvider(), null);
			if (workingDirectory != null) {
				pathsToCheck.add(new File(workingDirectory));
			}

			// Thresholds are whole gigabytes of 2^30 bytes, so the critical level is 1,073,741,824
			// usable bytes.
			long bytesPerGigaByte = 1024L * 1024 * 1024;
			long criticalDiskLevelGigabytes = 1;
			long warningDiskLevelGigabytes = 2;

			// Every path is tested against the critical level before any is tested against the
			// warning level, so a critical path later in the list wins over a warning path earlier
			// in it; nonexistent paths are skipped, not reported.
			for (File path : pathsToCheck) {
				if (!path.exists()) {
					continue;
				}
				if (path.getUsableSpace() < criticalDiskLevelGigabytes * bytesPerGigaByte) {
					return error("Disk space for directory " + path + " is below " + criticalDiskLevelGigabytes
							+ " GB");
				}
			}

			// Example: with 1.5 GB usable, the first loop passes and this loop returns WARNING.
			for (File path : pathsToCheck) {
				if (!path.exists()) {
					continue;
				}
				if (path.getUsableSpace() < warningDiskLevelGigabytes * bytesPerGigaByte) {
					return warn("Disk space for directory " + path + " is below " + warningDiskLevelGigabytes + " GB");
				}
			}

			return ok("Disk space is ok");
		}
	},
	/** Check license. */
	LICENSE {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo) {
			// Reads the process-wide license from the singleton; no license at all is reported as
			// CRITICAL.
			License license = LicenseManager.getInstance().getLicense();

			if (license == null) {
				return error("No valid license found!");
			}

			Date now = DateUtils.getNow();

			if (now.before(license.getValidFrom())) {
				return error("License not yet valid!");
			}

			if (license.getValidTo().before(now)) {
				return error("License expired!");
			}

			// Example: with 20 days left the result is WARNING, while 30 or more days returns OK
			// with the count; how partial days are counted is decided by DateUtils.diffDays.
			long daysLeft = DateUtils.diffDays(now, license.getValidTo());
			int daysLeftThreshold = 30;
			if (daysLeft < daysLeftThreshold) {
				return warn("License will expire in less than " + daysLeft + " days");
			}

			return ok("Valid license found with " + daysLeft + " days left");
		}
	};

	/**
	 * Performs some check and returns the result.
	 *
	 * @return A tuple with the result and a message.
	 */
	public abstract Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo serviceInfo)
			throws StorageException;

	/** Returns a critical return code together with a message. */
	private static Pair<EHealthCheckStatus, String> error(String message) {
		return new Pair<>(EHealthCheckStatus.CRITICAL, message);
	}

	/** Returns a warning return code together with a message. */
	private static Pair<EHealthCheckStatus, String> warn(String message) {
		return new Pair<>(EHealthCheckStatus.WARNING, message);
	}

	/** Returns an ok return code together with a message. */
	private static Pair<EHealthCheckStatus, String> ok(String message) {
		return new Pair<>(EHealthCheckStatus.OK, message);
	}
}
