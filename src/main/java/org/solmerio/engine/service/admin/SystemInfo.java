package org.solmerio.engine.service.admin;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceLoadRecorder;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OperatingSystem;

/**
 * Provides an overview of the system on which the server is running.
 */
public class SystemInfo {

	/** Can provide the current CPU load statistics. */
	private CPUInfo cpuInfo;

	/** Provides the current memory load statistics. */
	private final MemoryInfo systemMemory;

	/** Contains general JVM information. */
	private final JavaInfo java = new JavaInfo();

	/** Contains general information about the operating system. */
	private final OSInfo os;

	/**
	 * Provides information about the file systems that are mounted on the
	 * server
	 */
	private final List<FileSystemInfo> fileSystems = new ArrayList<>();

	/** Provides information about the currently running processes */
	private final List<ProcessInfoIndex.ProcessInfo> processes;

	/** The uptime of the server */
	private final String uptime;

	/** The value of the MELNEVO_HOME environment variable */
	private final String melnevoHome;

	/** The server configuration, e.g. for displaying port configuration */
	private final ServerConfiguration serverConfiguration;

	/** The number of distinct users currently active */
	private final int numberOfActiveUsers;

	/** The average number of service calls per minute **/
	private final int serviceCallsPerMinute;

	/** Constructor */
	public SystemInfo(List<ProcessInfoIndex.ProcessInfo> processes,
			ServerConfiguration serverConfiguration, ILogger logger) {
		// One oshi instance is shared for CPU, OS and memory queries.
		oshi.SystemInfo si = new oshi.SystemInfo();
		// CPU figures are read at construction, so each SystemInfo is a snapshot of the moment it
		// was built.
		fillCpuInfo(si);
		fillFileSystemInfo();

		this.processes = processes;
		this.serverConfiguration = serverConfiguration;
		OperatingSystem operatingSystem = si.getOperatingSystem();
		this.os = new OSInfo(operatingSystem);
		this.systemMemory = new MemoryInfo(si.getHardware().getMemory());

		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		// Months and weeks are not appended, so they are not shown separately. Units left at zero
		// are omitted.
		PeriodFormatter formatter = new PeriodFormatterBuilder()
				.appendYears().appendSuffix(" year ", " years ")
				.appendDays().appendSuffix(" day ", " days ")
				.appendHours().appendSuffix(" hour ", " hours ")
				.appendMinutes().appendSuffix(" minute ", " minutes ")
				.toFormatter();
		// JVM uptime in milliseconds. For example, 90061000 ms prints as "1 day 1 hour 1 minute ",
		// and leftover seconds are dropped.
		Duration duration = new Duration(mxBean.getUptime());
		this.uptime = formatter.print(duration.toPeriod());

		// May be null when the variable is unset; toInfoString prints it as empty.
		this.melnevoHome = System.getenv("MELNEVO_HOME");
		this.numberOfActiveUsers = ServiceLoadRecorder.getInstance()
				.getActiveUsers();
		this.serviceCallsPerMinute = ServiceLoadRecorder.getInstance()
				.getServiceCallsPerMinute();
	}

	/** Filling the file system information */
	private void fillFileSystemInfo() {
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			FileSystemInfo info = new FileSystemInfo(store);
			// Stores whose size is 0, including those whose size could not be read, are left out
			// of the list.
			if (info.total > 0) {
				fileSystems.add(info);
			}
		}
		// Sorted by description so the listing order is stable between calls.
		Collections.sort(fileSystems);
	}

	/** Fill CPU information */
	private void fillCpuInfo(oshi.SystemInfo si) {
		CentralProcessor processor = si.getHardware().getProcessor();
		this.cpuInfo = new CPUInfo(processor.getName(),
				processor.getProcessorCpuLoadBetweenTicks());
	}

	/** The information about the JVM we are running in */
	public JavaInfo getJava() {
		return java;
	}

	/** The information about the operating system we are running in */
	public OSInfo getOs() {
		return os;
	}

	/**
	 * Returns a multi-line information string describing the information
	 * provided by this system.
	 */
	public String toInfoString() {
		StringBuilder result = new StringBuilder();
		result.append("Uptime: " + uptime);
		result.append(StringUtils.CR);
		result.append("Number of workers: "
				+ serverConfiguration.getNumWorkers());
		result.append(StringUtils.CR);
		result.append("Database: " + serverConfiguration.getDatabaseType());
		result.append(StringUtils.CR);
		result.append("Cache size: " + serverConfiguration.getCacheSizeMB()
				+ " MB");
		result.append(StringUtils.CR);
		result.append("Storage directory: "
				+ serverConfiguration.getStorageDirectory());
		result.append(StringUtils.CR);
		result.append("MELNEVO_HOME: "
				+ StringUtils.emptyIfNull(melnevoHome));
		result.append(StringUtils.CR);
		result.append("Host name: "
				+ StringUtils.emptyIfNull(serverConfiguration.getBindHostname()));
		result.append(StringUtils.CR);
		result.append("Port: " + serverConfiguration.getPort());
		result.append(StringUtils.CR);
		result.append("URL prefix: " + serverConfiguration.getUrlPrefix());
		result.append(StringUtils.CR);

		// CPU, memory, file system and process data are not part of this text; they are only
		// reachable through serialization of the fields.
		result.append("Cassandra Port: " + serverConfiguration.getCassandraPort());
		result.append(StringUtils.CR);

		result.append("Service log level: "
				+ serverConfiguration.getServiceLogLevel());
		result.append(StringUtils.CR);
		result.append("User-level logging: "
				+ serverConfiguration.isServiceLogIncludeUsers());
		return result.toString();
	}

	/** Information about the JVM we are running in */
	public static class JavaInfo {

		/** Displays the JVM name */
		private final String description;

		/**
		 * Contains the version of Java that is used. Example: "1.8.0_231"
		 */
		private final String version;

		/** The location where JVM is installed. */
		private final String javaHome;

		/** The JVM working directory */
		private final String workingDirectory;

		/** Contains JVM parameters passed to the Java VM. */
		private final String vmArguments;

		/** Contains the name of the user running Melnevo */
		private final String userName;

		/** Constructor. */
		public JavaInfo() {
			RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
			description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " "
					+ mxBean.getVmVersion();
			version = System.getProperty("java.version");

			javaHome = System.getProperty("java.home");

			// The input arguments are joined with ", " into one line for display.
			vmArguments = StringUtils.concat(ManagementFactory
					.getRuntimeMXBean().getInputArguments(), ", ");

			userName = System.getProperty("user.name");
			workingDirectory = System.getProperty("user.dir");
		}

		/**
		 * Returns a multi-line information string describing the information
		 * provided by this system.
		 */
		public String toInfoString() {
			StringBuilder result = new StringBuilder();
			result.append("JVM version: " + version);
			result.append(StringUtils.CR);
			result.append("JVM name: " + description);
			result.append(StringUtils.CR);
			result.append("Installation directory: " + javaHome);
			result.append(StringUtils.CR);
			result.append("JVM arguments: " + vmArguments);
			result.append(StringUtils.CR);
			result.append("User name: " + userName);
			result.append(StringUtils.CR);
			result.append("JVM working directory: " + workingDirectory);
			return result.toString();
		}
	}

	/** Information about the operating system */
	public static class OSInfo {

		/** A list of attribute key-value-pairs */
		private final List<List<String>> attributes = new ArrayList<>();

		/** Constructor. */
		public OSInfo(OperatingSystem os) {
			addAttribute("Vendor", os.getManufacturer());
			addAttribute("Name", os.getFamily());
			// The version is turned into a string first, so an empty version is dropped like the
			// other empty attributes.
			addAttribute("Version", os.getVersion().toString());
		}

		/** Adds an attribute to this object. */
		private void addAttribute(String key, String value) {
			// Empty or missing values are skipped, so the list may hold fewer than three pairs.
			if (!StringUtils.isEmpty(value)) {
				attributes.add(Arrays.asList(key, value));
			}
		}

		/** A list of attribute key-value-pairs */
		public List<List<String>> getAttributes() {
			return attributes;
		}
	}

	/** Information about the memory of the system */
	public static class MemoryInfo {
		/** Total amount of memory in Megabyte */
		private final long total;
		/** Used amount of memory in Megabyte */
		private final long used;
		/** Used Memory in percentage */
		private final double usedPercent;

		/** Constructor */
		public MemoryInfo(GlobalMemory memory) {
			this.total = ProcessInfoIndex.byteToMegabyte(memory.getTotal());
			// Used memory is total minus available, converted from bytes to megabytes.
			this.used = ProcessInfoIndex.byteToMegabyte(memory.getTotal()
					- memory.getAvailable());
			// The percentage is based on the already rounded megabyte values, not raw bytes.
			this.usedPercent = ProcessInfoIndex.ProcessInfo
					.calculatePercentage(used, total);
		}
	}

	/** Information about the CPU of the system */
	public static class CPUInfo {
		/** Usage of the CPU over all ticks in percentage */
		private final double[] usage;
		/** Description of the CPU */
		private final String description;

		public CPUInfo(String processorName, double[] processorCpuLoadBetweenTicks) {
			this.description = processorName;
			// The array is stored as given; there is one load value per logical processor.
			this.usage = processorCpuLoadBetweenTicks;
		}

		/** Displays the CPU name */
		public String getDescription() {
			return description;
		}
	}

	/** Information about a certain file system */
	public static class FileSystemInfo implements Comparable<FileSystemInfo> {
		/** Displays the name of the file store, for example the mount point. */
		private final String description;
		/**
		 * Contains the total storage space available in the file store, in
		 * megabytes
		 */
		private long total = 0;
		/**
		 * Contains the amount of storage space used in the file store, in
		 * megabytes
		 */
		private long used = 0;

		/** Constructor. */
		public FileSystemInfo(FileStore store) {
			description = store.toString();
			try {
				// If getTotalSpace throws, both sizes stay 0 and the store is filtered out by the
				// caller.
				total = ProcessInfoIndex.byteToMegabyte(store.getTotalSpace());
				// Used space is computed from usable space, which can be less than free space, so
				// the result can exceed the strictly occupied size.
				used = total
						- ProcessInfoIndex.byteToMegabyte(store.getUsableSpace());
			} catch (IOException e) {
				// sizes stay 0 if the file store cannot be queried
			}
		}

		/** Converts kilobytes to megabytes. */
		public static long kilobyteToMegabyte(long kilobytes) {
			return kilobytes / 1024;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(FileSystemInfo other) {
			// Ordering is by description only. Two stores with equal descriptions compare as
			// equal.
			return this.description.compareTo(other.description);
		}
	}

}
