package com.melnevo.index.system_info;

import com.melnevo.core.index.IndexLayer;
import org.solmerio.engine.index.option.ServerOptionIndex;
import com.melnevo.core.user.UserSatisfactionFeedbackIndex;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

import oshi.SystemInfo;

/**
 * Collects {@link SystemInfoFragmentBase}s and stores them in our
 * {@link SystemInfoIndex}. It starts collecting once {@link #start()} is
 * called, the time is looped using a {@link Timer}.
 */
public class SystemInfoCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Period between two executions of the collection loop.
	 */
	private static final Duration UPDATE_PERIOD = DurationUtils.ONE_MINUTE;

	/**
	 * Static and unsynchronized, so the set is shared by all collectors and grows with every
	 * distinct message.
	 */
	private static final Set<String> LOGGED_ERROR_MESSAGES = new HashSet<>();
	private final SystemInfoIndex systemInfoIndex;
	private final @Nullable File storageDirectory;
	private final ServerOptionIndex serverOptionIndex;
	private final IndexLayer indexLayer;
	/**
	 * Obtained using OSHI.
	 *
	 * @see SystemInfoCollector#UPDATE_PERIOD
	 */
	private SystemInfo systemInfo;
	/**
	 * Obtained using OSHI.
	 *
	 * @see SystemInfoCollector#UPDATE_PERIOD
	 */
	private long[] recentCpuLoadTicks;

	public SystemInfoCollector(ServerOptionIndex serverOptionIndex, SystemInfoIndex systemInfoIndex,
			IndexLayer indexLayer, @Nullable File storageDirectory) {
		this.serverOptionIndex = serverOptionIndex;
		this.storageDirectory = storageDirectory;
		this.systemInfoIndex = systemInfoIndex;
		this.indexLayer = indexLayer;

		// OSHI failures are only logged; systemInfo and recentCpuLoadTicks then stay null and
		// later timer runs fail and are logged again.
		try {
			this.systemInfo = new SystemInfo();
			this.recentCpuLoadTicks = systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();

			insertOneTimeInfoFragments(systemInfo);
		} catch (Throwable t) {
			// Oshi also throws Errors, not only Exceptions.
			logErrorOnce(t);
		}
	}

	private void insertOneTimeInfoFragments(SystemInfo systemInfo) throws StorageException {
		systemInfoIndex.insertFragment(new OperatingSystemInfoFragment(systemInfo.getOperatingSystem()));
	}

	public void start() {
		// Spawn a daemon thread that repeatedly captures our collectors.
		Timer timer = new Timer(this.getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					insertFragment(new JavaSystemInfoFragment());
					insertFragment(new SystemLoadFragment(systemInfo, storageDirectory, serverOptionIndex,
							indexLayer.openGlobalIndex(UserSatisfactionFeedbackIndex.class),
							UPDATE_PERIOD.toMillis(), recentCpuLoadTicks));
					insertFragment(new StorageAbbreviatorStatisticsFragment(UPDATE_PERIOD.toMillis()));
					insertFragment(new SystemHealthFragment(UPDATE_PERIOD.toMillis(), indexLayer));
					// Ticks are refreshed only after all inserts succeed, so the next load
					// computation spans one period from this run; a failure earlier leaves the old
					// ticks in place.
					recentCpuLoadTicks = SystemLoadFragment.determineCpuLoadTicks(systemInfo);
				} catch (Throwable t) {
					logErrorOnce(t);
				}
			}
		}, 0, UPDATE_PERIOD.toMillis());
	}

	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		systemInfoIndex.insertFragment(fragment);
	}

	/**
	 * Logs each distinct error message only once, so that repeated failures of
	 * the OSHI library do not spam the logs.
	 */
	private static void logErrorOnce(Throwable t) {
		String errorMessage = t.getMessage();
		// A null message is stored as a key too, so only the first failure without a message is
		// logged.
		if (!LOGGED_ERROR_MESSAGES.contains(errorMessage)) {
			LOGGER.error("Failed to obtain information from OSHI library: {}", errorMessage, t);
			LOGGED_ERROR_MESSAGES.add(errorMessage);
		}
	}

}
