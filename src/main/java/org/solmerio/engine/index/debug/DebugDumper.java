package org.solmerio.engine.index.debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A simple utility for debug dumping data. Each dump is only performed if the
 * feature is enabled via {@link #ENABLED}. The output is created via the
 * registered {@link IDebugDumper} functions. The output directory is
 * controlled via {@link #DIRECTORY}. The {@link #PROJECTS_PATTERN} further
 * filters the set of projects for which a dump is performed.
 * <p>
 * For each {@link EDebugDumpEvent} this class checks all registered
 * {@link IDebugDumper}s to decide what debug data should be written to file.
 */
public class DebugDumper {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix for all system properties */
	private static final String PREFIX = "com.melnevo.debug-dump.";

	/** If set to true enables the debug dumping via this class. */
	private static final boolean ENABLED = Boolean.valueOf(System.getProperty(PREFIX + "enabled"));

	/** Output directory for debug dumps. */
	private static final String DIRECTORY = System.getProperty(PREFIX + "path");

	/** Regex pattern that filters the project names for which a dump is done. */
	private static final Pattern PROJECTS_PATTERN = Pattern
			.compile(System.getProperty(PREFIX + "projects", ".*"));

	/** Regex pattern that filters the dump events that should be written. */
	private static final Pattern EVENTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "event", ".*"));

	/**
	 * Registered {@link IDebugDumper} functions to write the debug output.
	 */
	private static final List<IDebugDumper> REGISTERED_DUMPERS = new ArrayList<>();

	/**
	 * Registers an additional {@link IDebugDumper}.
	 */
	public static void register(IDebugDumper dumper) {
		REGISTERED_DUMPERS.add(dumper);
	}

	/**
	 * Signals a given event. If the event triggers a debug dump, performs the
	 * dump for the given project. If the dump is not enabled or filtered out
	 * via the pattern, nothing happens.
	 * <p>
	 * If additional {@link IDebugDumper}s are provided then they are only
	 * executed in this specific event.
	 */
	public static void signalEvent(EDebugDumpEvent event, String projectName,
			IStorageSystemProvider rootStorageSystemProvider, IDebugDumper... additionalDumpers) {
		if (!isEnabled(event, projectName)) {
			return;
		}

		// The directory name is the millisecond timestamp plus the event name. Two events
		// signalled in the same millisecond share a directory, and files with equal names are
		// overwritten.
		File directory = new File(DIRECTORY, System.currentTimeMillis() + "-" + event.name().toLowerCase());
		try {
			FileSystemUtils.ensureDirectoryExists(directory);

			dump(REGISTERED_DUMPERS, projectName, rootStorageSystemProvider, directory);
			// Additional dumpers run after the registered ones and write into the same directory.
			dump(Arrays.asList(additionalDumpers), projectName, rootStorageSystemProvider, directory);
		} catch (IOException e) {
			// An IOException from one dumper skips all dumpers after it.
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	/**
	 * Calls the dump for each given {@link IDebugDumper} and writes the file.
	 */
	private static void dump(List<IDebugDumper> dumpers, String projectName,
			IStorageSystemProvider rootStorageSystemProvider, File directory) throws IOException {
		for (IDebugDumper dumper : dumpers) {
			String name = dumper.getName() + ".txt";
			if (dumper.isProjectSpecific()) {
				// Project-specific dumpers need a project name for their file name and are skipped
				// when none is given.
				if (projectName == null) {
					continue;
				}
				name = projectName + "-" + name;
			}

			// Each dumper gets its own file. A StorageException is written into that file, and the
			// remaining dumpers still run.
			try (PrintWriter writer = new PrintWriter(new File(directory, name))) {
				try {
					dumper.dump(rootStorageSystemProvider, projectName, writer);
				} catch (StorageException e) {
					writer.println("Failed to complete dump due to exception: " + e.getMessage());
					e.printStackTrace(writer);
				}
			}
		}
	}

	private static boolean isEnabled(EDebugDumpEvent event, String projectName) {
		// Dumping needs both the enabled flag and an output path. Without a path there is nowhere
		// to write.
		if (!ENABLED || DIRECTORY == null) {
			return false;
		}

		// A null project skips the project filter, so project-independent events still dump. Only
		// the event pattern applies then.
		if (projectName == null || PROJECTS_PATTERN.matcher(projectName).matches()) {
			if (EVENTS_PATTERN.matcher(event.name()).matches()) {
				return true;
			}
		}
		return false;
	}

}
