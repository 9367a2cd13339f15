package org.solmerio.engine.index.configuration.instance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used to initialize {@link MetricThresholdConfiguration}s.
 */
public final class MetricThresholdConfigurationDefaults {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Melnevo default configuration name */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** Project-specific configuration name */
	public static final String PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME = "Project Default";

	/** Sidebar default configuration name */
	public static final String SIDEBAR_THRESHOLD_CONFIGURATION_NAME = "Sidebar Default";

	/** Metric group default name */
	private static final String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";

	/** Non code configuration name */
	public static final String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	/** Default metrics for the default configuration. */
	private static final Set<String> DEFAULT_CONFIGURATION_METRICS = new HashSet<String>();

	/** Default metrics for the non code configuration. */
	private static final Set<String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<String>();

	/** Metrics that are excluded from the sidebar configuration. */
	private static final Set<String> BLACKLISTED_CONFIGURATION_METRICS = new HashSet<String>();

	/** Default thresholds for specific metrics. */
	private static final Map<String, Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<String, Double>();

	/** Default thresholds for specific metrics. */
	private static final Map<String, Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<String, Double>();

	static {
		// The order here carries no dependency: each initializer fills its own collection, and all
		// of them finish before any public method of the class can run.
		initializeMetricsOfDefaultConfiguration();
		initializeBlacklistedMetrics();
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
	}

	/**
	 * Names must match schema entry names exactly, because the default group keeps a schema metric
	 * only if its name is in this set; a name missing from the schema simply yields no threshold.
	 */
	private static void initializeMetricsOfDefaultConfiguration() {
		DEFAULT_CONFIGURATION_METRICS.add("Files");
		DEFAULT_CONFIGURATION_METRICS.add("Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("Source Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("File Size Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Method Length Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Longest Method Length");
		DEFAULT_CONFIGURATION_METRICS.add("Nesting Depth Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Last Change Date");
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY.getName());
		DEFAULT_CONFIGURATION_METRICS.add("Clone Coverage");
		DEFAULT_CONFIGURATION_METRICS.add("Comment Completeness Assessment");
	}

	private static void initializeDefaultNonCodeConfiguration() {
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	private static void initializeBlacklistedMetrics() {
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_YELLOW.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_YELLOW.getName());
	}

	/**
	 * Yellow is given before red. Metrics listed here get both values; every other metric in the
	 * default group gets null for both, which leaves it without a default threshold.
	 */
	private static void initializeDefaultThresholdValues() {
		setDefaultThresholdValue("File Size Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Method Length Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.25, 0.05);
		// For clone coverage the yellow value 0.05 is below the red value 0.1, unlike the
		// assessment metrics above, where yellow 0.25 lies above red 0.05.
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.1);
		setDefaultThresholdValue("Comment Completeness Assessment", 0.5, 0.5);
	}

	/**
	 * A second call for the same metric name overwrites both earlier values.
	 */
	private static void setDefaultThresholdValue(String metricName, Double thresholdYellow, Double thresholdRed) {
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, thresholdYellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, thresholdRed);
	}

	/** Returns true if one of the build-in configurations is meant. */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		// Null and empty names count as built in, since the Melnevo default check accepts them.
		return isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName);
	}

	/**
	 * Returns true if it is the project default configuration.
	 */
	public static boolean isProjectDefaultConfiguration(String thresholdConfigurationName) {
		return PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME.equals(thresholdConfigurationName);
	}

	private static boolean isDefaultMelnevoConfiguration(String thresholdConfigurationName) {
		// An empty or null name is treated as the Melnevo default, matching how
		// createMelnevoDefaultConfiguration resolves it.
		return StringUtils.isEmpty(thresholdConfigurationName) || CommonUtils.isOneOf(thresholdConfigurationName,
				MELNEVO_DEFAULT_CONFIGURATION_NAME, SIDEBAR_THRESHOLD_CONFIGURATION_NAME,
				NONCODE_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the built-in configuration with the given name. */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String thresholdConfigurationName) {
		// Null or empty falls back to the Melnevo default. Any unknown name, including the
		// project default name, throws, so callers must check isBuiltInThresholdConfiguration and
		// handle the project default themselves.
		if (StringUtils.isEmpty(thresholdConfigurationName)
				|| MELNEVO_DEFAULT_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createMelnevoDefaultConfiguration(schema);
		}
		if (SIDEBAR_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createSidebarConfiguration(schema);
		}
		if (NONCODE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createNonCodeConfiguration();
		}
		throw new IllegalArgumentException("Not a built-in configuration");
	}

	/**
	 * Creates the Melnevo default configuration.
	 * 
	 * @param schema
	 *            a metric schema containing the metrics that are valid for the
	 *            created configuration.
	 */
	private static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				MELNEVO_DEFAULT_CONFIGURATION_NAME);
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				DEFAULT_CONFIGURATION_METRICS::contains);
		configuration.addMetricThresholdGroup(metricThresholdGroup);
		// Thresholds are applied after the group is added and only to the metrics that passed the
		// filter, so setting them never adds new metrics.
		addDefaultThresholds(metricThresholdGroup);
		return configuration;
	}

	/**
	 * Creates the Sidebar configuration.
	 * 
	 * @param schema
	 *            a metric schema containing the metrics that are valid for the
	 *            created configuration.
	 */
	private static MetricThresholdConfiguration createSidebarConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				SIDEBAR_THRESHOLD_CONFIGURATION_NAME);
		// The sidebar keeps every schema metric except the blacklisted findings red and yellow
		// counts and densities, and sets no default thresholds.
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				metricName -> !BLACKLISTED_CONFIGURATION_METRICS.contains(metricName));
		configuration.addMetricThresholdGroup(metricThresholdGroup);
		return configuration;
	}

	/**
	 * Creates the NonCode configuration.
	 */
	private static MetricThresholdConfiguration createNonCodeConfiguration() {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(
				NONCODE_THRESHOLD_CONFIGURATION_NAME);
		// Non-code metrics come from the fixed name set, not from a schema, so this configuration
		// needs no schema argument.
		MetricThresholdGroup metricThresholdGroup = createThresholdGroupForNonCodeMetrics(
				DEFAULT_NONCODE_CONFIGURATION_METRICS);
		configuration.addMetricThresholdGroup(metricThresholdGroup);
		return configuration;
	}

	private static void addDefaultThresholds(MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/**
	 * Creates a {@link MetricThresholdGroup} with default metrics.
	 * 
	 * @param schema
	 *            schema of metrics
	 * @param filter
	 *            detects whether a metric name shall be included
	 */
	private static MetricThresholdGroup createDefaultThresholdGroup(MetricDirectorySchema schema,
			Predicate<String> filter) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			String metricName = entry.getName();
			if (!filter.test(metricName)) {
				continue;
			}
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			// A rejected metric is logged and skipped, so a single bad entry cannot stop the
			// default configuration from being built.
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group because of: "
						+ e.getMessage());
			}
		}
		return metricThresholdGroup;
	}

	private static MetricThresholdGroup createThresholdGroupForNonCodeMetrics(Set<String> metricNames) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);

		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			// The source is set before adding, so the threshold is tagged as non-code when the
			// group receives it.
			metricThreshold.setMetricSchemaSource(EMetricSchemaSource.NON_CODE_METRICS);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName
						+ " was not added to the default group (of non-code metrics) because of: " + e.getMessage());
			}
		}

		return metricThresholdGroup;
	}

}
