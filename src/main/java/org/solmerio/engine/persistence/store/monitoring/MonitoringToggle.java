package org.solmerio.engine.persistence.store.monitoring;

import java.util.Arrays;
import java.util.List;

/** Centralized settings for the data storage monitoring. */
public class MonitoringToggle {

	/**
	 * Whether to enable monitoring operations on {@link IStore}s. If
	 * <code>true</code>, monitoring will be enabled. This will periodically print
	 * information about the number of get/put/removes etc. and the average time for
	 * each operation.
	 */
	public static final boolean ENABLE_STORAGE_MONITORING = Boolean
			.getBoolean("com.melnevo.storage-monitoring.enabled");

	/**
	 * Whether to enable reporting slow operations. If <code>true</code>, slow
	 * operations will be logged to stderr. A slow operation is one that takes more
	 * than {@value #SLOW_OPERATION_MONITORING_THRESHOLD_NANOS} nanoseconds,
	 * currently 20ms.
	 */
	public static final boolean ENABLE_SLOW_OPERATION_REPORTING = Boolean
			.getBoolean("com.melnevo.storage-monitoring.report-slow-operations");

	/**
	 * Slow operation monitoring threshold in nanoseconds.
	 * <p>
	 * Overwrite via the system property
	 * <code>com.melnevo.storage-monitoring.slow-operation-threshold-nanos</code>.
	 * Default: <code>20000000nanos</code> = <code>20ms</code>.
	 */
	public static final long SLOW_OPERATION_MONITORING_THRESHOLD_NANOS = Long.getLong(
			"com.melnevo.storage-monitoring.slow-operation-threshold-nanos", 20_000_000);

	/**
	 * List of monitor names for which locations are to be counted. Overwrite via
	 * the system property
	 * <code>com.melnevo.storage-monitoring.location-count-names</code>,
	 * containing a comma-delimited list. Default: empty list.
	 */
	public static final List<String> MONITORS_WITH_LOCATION_COUNTS = Arrays
			.asList(System.getProperty("com.melnevo.storage-monitoring.location-count-names", "").split(","));

}
