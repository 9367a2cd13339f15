package org.solmerio.engine.index.system_info;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/** A summary of the CPU and RAM load on the system. */
public class SystemLoadFragment extends SystemInfoFragmentBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The update interval of this fragment in milliseconds. */
	private final long updateInterval;

	/** Description of CPU. */
	private final String cpuDescription;

	/** Number of logical cores available. */
	private final int cpuCoreCount;

	/** Current system load, between 0 and 1. */
	private final double cpuLoad;

	/** Installed RAM in megabyte, as reported by OS. */
	private final long ramInstalledMB;

	/** Used RAM in megabyte, as reported by OS. */
	private final long ramUsedMB;

	/**
	 * The path of the associated working directory.
	 */
	private final String workingDirectory;

	/** Free space in megabyte in the working directory, as reported by the OS. */
	private final long workingDirectoryFreeMB;

	/**
	 * The absolute path of the storage directory. Null if no storage directory is given.
	 */
	private final String storageDirectory;

	/**
	 * Free space in megabyte in the storage directory, as reported by the OS. If no storage directory
	 * is given, will report a value of "0"
	 */
	private final long storageDirectoryFreeMB;

	/**
	 * Collects the data using the given system info object.
	 *
	 * @param systemInfo
	 *            SystemInfo object initialized earlier
	 * @param storageDirectory
	 *            File object of the storage directory.
	 * @param rootStorageSystem
	 *            StorageSystem for global MelneVo data.
	 * @param updateInterval
	 *            Update interval of this fragment in milliseconds.
	 */
	public SystemLoadFragment(SystemInfo systemInfo, Optional<File> storageDirectory,
			IStorageSystemProvider rootStorageSystem, long updateInterval) throws StorageException, IOException {
		// This interval drives staleness: the fragment expires after twice this period.
		this.updateInterval = updateInterval;
		CentralProcessor cpuInfo = systemInfo.getHardware().getProcessor();
		cpuDescription = cpuInfo.getName();
		cpuCoreCount = cpuInfo.getLogicalProcessorCount();
		cpuLoad = cpuInfo.getSystemCpuLoad();
		ramInstalledMB = byteToMegabyte(systemInfo.getHardware().getMemory().getTotal());
		// Both amounts are truncated to whole MB before subtracting. E.g. 16,384 MB installed and
		// 4,000 MB available gives 12,384 MB used.
		ramUsedMB = ramInstalledMB - byteToMegabyte(systemInfo.getHardware().getMemory().getAvailable());

		workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystem);
		// A missing working directory is measured via its nearest existing ancestor, see
		// determineFreeSpaceMB.
		workingDirectoryFreeMB = determineFreeSpaceMB(new File(workingDirectory));

		if (storageDirectory.isPresent()) {
			this.storageDirectory = storageDirectory.get().getAbsolutePath();
			storageDirectoryFreeMB = determineFreeSpaceMB(storageDirectory.get());
		} else {
			this.storageDirectory = null;
			// 0 is only a filler; the storage entries are skipped in convertToKeyValuePairs
			// because the path is null.
			this.storageDirectoryFreeMB = 0;
		}
	}

	/**
	 * Obtains the space in megabyte that is free on the disk of the given file. If the directory
	 * does not exist, scans for an existing parent.
	 */
	private static long determineFreeSpaceMB(File file) throws IOException {
		// Walks up the parents until one exists. E.g. for a not yet created directory, the file
		// store of its first existing ancestor is queried.
		for (File currentFile = file;
			 currentFile != null;
			 currentFile = currentFile.getParentFile()) {
			if (Files.exists(currentFile.toPath())) {
				return byteToMegabyte(Files.getFileStore(currentFile.toPath()).getUsableSpace());
			}
		}

		// Reached only when no ancestor exists, e.g. a relative path whose first element is
		// missing. 0 MB is then reported.
		return 0;
	}

	/** Converts bytes from OS to megabyte. */
	private static long byteToMegabyte(long bytes) {
		// Integer division truncates: 1,572,864 bytes (1.5 MB) becomes 1.
		return bytes / (1024 * 1024);
	}

	@Override
	public String getFragmentCaption() {
		return "System Load and Free Space";
	}

	@Override
	public int getFragmentOrder() { return 5; }

	@Override
	public long getUpdateIntervalMillis() {
		return updateInterval;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("CPU", cpuDescription));
		result.add(new SystemInfoEntry("CPU logical cores", cpuCoreCount));
		// The load fraction is scaled to percent. A negative load yields an empty numeric value
		// through SystemInfoEntry.
		result.add(new SystemInfoEntry("CPU load", SystemInfoEntry.FORMAT.format(100.0 * cpuLoad) + " %", 100.0 * cpuLoad));
		// The text shows GB but the numeric value stays in MB, e.g. 16,384 MB shows "16 GB" with
		// numeric value 16384.
		result.add(new SystemInfoEntry("RAM installed", convertMBtoGB(ramInstalledMB), ramInstalledMB));
		result.add(new SystemInfoEntry("RAM used", convertMBtoGB(ramUsedMB), ramUsedMB));
		// Math.max avoids division by zero when installed RAM truncates to 0 MB. E.g. 12,384 of
		// 16,384 MB gives "75.6 %".
		double ramUsage = 100.0 * ramUsedMB / Math.max(1, ramInstalledMB);
		result.add(new SystemInfoEntry("RAM usage", SystemInfoEntry.FORMAT.format(ramUsage) + " %", ramUsage));
		result.add(new SystemInfoEntry("Working directory", workingDirectory));
		result.add(new SystemInfoEntry("Working directory free space",
				convertMBtoGB(workingDirectoryFreeMB), workingDirectoryFreeMB));

		if (storageDirectory != null) {
			result.add(new SystemInfoEntry("Storage directory", storageDirectory));
			result.add(new SystemInfoEntry("Storage directory free space",
					convertMBtoGB(storageDirectoryFreeMB), storageDirectoryFreeMB));
		}

		return result;
	}

	/** Converts megabyte to "[number] GB" value with at most one digit after the dot. */
	private static String convertMBtoGB(double value) {
		return SystemInfoEntry.FORMAT.format(value / 1024.0) + " GB";
	}
}
