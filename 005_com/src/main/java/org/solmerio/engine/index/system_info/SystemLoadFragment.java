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

/**
 * Displays system state information such as free disk space, installed RAM,
 * etc...
 */
public class SystemLoadFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Duration to update this display */
	private final long updateInterval;

	/** How the CPU is called. */
	private final String cpuDescription;

	/** How many logical CPU cores are available. */
	private final int cpuCoreCount;

	/** CPU load [0,1]. */
	private final double cpuLoad;

	/** Installed RAM in megabytes. */
	private final long ramInstalledMB;

	/** Used RAM in megabytes. */
	private final long ramUsedMB;

	/** Melnevo's working directory. */
	private final String workingDirectory;

	/** Free space in MB in the working directory. */
	private final long workingDirectoryFreeMB;

	/**
	 * Override where data is stored. {@link #storageDirectory} is `null` if
	 * this option is not set.
	 */
	private final String storageDirectory;

	/**
	 * Free space in megabytes in the {@link #storageDirectory}. Is 0 if that
	 * field is `null`.
	 */
	private final long storageDirectoryFreeMB;

	/**
	 * @param systemInfo
	 *            the OSHI system info to use
	 * @param allDataDir
	 *            the configured option to place alle data (directly or in
	 *            subfolders)
	 * @param rootStorageSystem
	 *            the root storage system to figure out the working directory
	 */
	public SystemLoadFragment(SystemInfo systemInfo, Optional<File> allDataDir,
			IStorageSystemProvider rootStorageSystem, long updateInterval)
					throws StorageException, IOException {
		this.updateInterval = updateInterval;
		CentralProcessor cpuInfo = systemInfo.getHardware().getProcessor();
		cpuDescription = cpuInfo.getName();
		cpuCoreCount = cpuInfo.getLogicalProcessorCount();
		cpuLoad = cpuInfo.getSystemCpuLoad();
		ramInstalledMB = byteToMegabyte(systemInfo.getHardware().getMemory().getTotal());
		// Both terms are rounded down to whole megabytes before subtracting, so the used figure
		// can differ by one MB from the exact byte difference.
		ramUsedMB = ramInstalledMB
				- byteToMegabyte(systemInfo.getHardware().getMemory().getAvailable());
		workingDirectory = MelnevoWorkingDirectoryOption
				.getWorkingDirectory(rootStorageSystem);
		// The directory may not exist yet, so the free space is read from the nearest ancestor
		// that does.
		workingDirectoryFreeMB = determineFreeSpaceMB(new File(workingDirectory));

		// With no data directory set, the storage fields stay null and 0, and
		// convertToKeyValuePairs leaves them out.
		if (allDataDir.isPresent()) {
			storageDirectory = allDataDir.get().getAbsolutePath();
			storageDirectoryFreeMB = determineFreeSpaceMB(allDataDir.get());
		} else {
			storageDirectory = null;
			storageDirectoryFreeMB = 0;
		}
	}

	private static long determineFreeSpaceMB(File file) throws IOException {
		// Walks up through parent directories until it finds one that exists, because
		// Files.getFileStore fails on a missing path.
		while (file != null) {
			if (Files.exists(file.toPath())) {
				return byteToMegabyte(Files.getFileStore(file.toPath()).getUsableSpace());
			}
			file = file.getParentFile();
		}
		// Should really never happen, as
		// files should at least exist in the file system root.
		return 0;
	}

	private static long byteToMegabyte(long value) {
		// Integer division rounds down, so 1,572,864 bytes (1.5 MB) gives 1.
		return value / (1024 * 1024);
	}

	@Override
	public String getFragmentCaption() {
		return "System Load and Free Space";
	}

	@Override
	public int getFragmentOrder() {
		return 5;
	}

	@Override
	public long getUpdateIntervalMillis() {
		return updateInterval;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("CPU", cpuDescription));
		result.add(new SystemInfoEntry("CPU logical cores", cpuCoreCount));
		// The CPU load is a fraction from 0 to 1 and is scaled to a percentage; for example 0.25
		// becomes 25.
		result.add(new SystemInfoEntry("CPU load (percent)", 100.0 * cpuLoad));
		result.add(new SystemInfoEntry("RAM installed (MB)", ramInstalledMB));
		result.add(new SystemInfoEntry("RAM used (MB)", ramUsedMB));
		result.add(new SystemInfoEntry("RAM usage (percent)",
				100.0 * ramUsedMB / Math.max(1, ramInstalledMB)));

		result.add(new SystemInfoEntry("Working directory", workingDirectory));
		result.add(new SystemInfoEntry("Working directory free space (MB)",
				workingDirectoryFreeMB));

		if (storageDirectory != null) {
			result.add(new SystemInfoEntry("Storage directory", storageDirectory));
			result.add(new SystemInfoEntry("Storage directory free space (MB)",
					storageDirectoryFreeMB));
		}

		return result;
	}
}
