package org.solmerio.engine.index.system_info;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

import oshi.SystemInfo;

/** Gets and updates information on various systems and inserts it into the SystemInfo index. */
public class SystemInfoCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Update period in MILLISECONDS. */
	private static final long UPDATE_PERIOD_MILLIS = 1 * 60 * 1000;

	private final SystemInfoIndex systemInfoIndex;
	private final Optional<File> storageDirectory;
	private final IStorageSystemProvider rootStorageSystem;

	private SystemInfo systemInfo;

	/**
	 * Creates a system info collector to be run on server startup.
	 *
	 * @param storageDirectory
	 *            The absolute path of the storage directory if applicable.
	 * @param rootStorageSystem
	 *            Storage provider for the global SystemInfo index and the working directory value.
	 */
	public SystemInfoCollector(IStorageSystemProvider rootStorageSystem, Optional<File> storageDirectory)
			throws StorageException {
		this.rootStorageSystem = rootStorageSystem;
		this.storageDirectory = storageDirectory;
		// The global index is opened once here; every fragment of this process is written into it.
		this.systemInfoIndex = IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(SystemInfoIndex.class, null);
		// Any Throwable from OSHI is logged and not rethrown, so startup continues. If new
		// SystemInfo() itself throws, systemInfo stays null and every later timer run fails and is
		// logged in start.
		try {
			systemInfo = new SystemInfo();
			insertOneTimeInfoFragments(systemInfo);
		} catch (Throwable t) {
			LOGGER.error("Failed to obtain information from OSHI library: " + t.getMessage(), t);
		}
	}

	/**
	 * Inserts known fixed system information into the system info index.
	 */
	private void insertOneTimeInfoFragments(SystemInfo systemInfo) throws StorageException {
		systemInfoIndex.insertFragment(new JavaSystemInfoFragment());
		systemInfoIndex.insertFragment(new OperatingSystemInfoFragment(systemInfo.getOperatingSystem()));
	}

	/** Periodically collects the system load. Inserts obtained fragments into the system info index. */
	public void start() {
		// Daemon timer, so it does not keep the JVM alive on shutdown.
		Timer timer = new Timer(this.getClass().getSimpleName(), true);
		// First run immediately, then every 60,000 ms. The same period goes into the fragment, so
		// it counts as outdated once two minutes pass without a newer one.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Catching Throwable keeps the timer alive; an exception escaping a TimerTask
				// would cancel the Timer and stop all later runs.
				try {
					insertFragment(
							new SystemLoadFragment(systemInfo, storageDirectory, rootStorageSystem, UPDATE_PERIOD_MILLIS));
				} catch (Throwable t) {
					LOGGER.error("Exception while using OSHI library: " + t.getMessage(), t);
				}
			}
		}, 0, UPDATE_PERIOD_MILLIS);
	}

	/** Writes a new {@link SystemInfoFragmentBase} object to the System Info index. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {

		this.systemInfoIndex.insertFragment(fragment);
	}
}
