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
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Creates the built-in metric threshold configurations.
 */
public final class MetricThresholdConfigurationDefaults {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Built-in metric threshold configuration */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** Built-in metric threshold configuration for project thresholds. */
	public static final String PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME = "Project Default";

	/** Built in metric threshold configuration for the sidebar. */
	public static final String SIDEBAR_THRESHOLD_CONFIGURATION_NAME = "Sidebar Default";

	/** Group of thresholds in a built-in threshold configuration. */
	private static final String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";

	/** Built in metric threshold configuration for non-code metrics. */
	public static final String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	/** Built in metric threshold configuration for issue metrics. */
	public static final String ISSUE_THRESHOLD_CONFIGURATION_NAME = "Issue Default";

	/** List of metrics from the default configuration. */
	private static final Set<String> DEFAULT_CONFIGURATION_METRICS = new HashSet<>();

	/** List of metrics in default NonCode configuration. */
	private static final Set<String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<>();

	/** List of metrics in default issue configuration. */
	private static final Set<String> DEFAULT_ISSUE_CONFIGURATION_METRICS = new HashSet<>();

	/**
	 * List of metrics which are excluded from the sidebar threshold
	 * configuration.
	 */
	private static final Set<String> BLACKLISTED_CONFIGURATION_METRICS = new HashSet<>();

	/** Default yellow threshold values, keyed by metric name. */
	private static final Map<String, Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<>();

	/** Default red threshold values, keyed by metric name. */
	private static final Map<String, Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<>();

	static {
		// Runs once when the class loads; the sets and maps are filled only here and are not
		// changed afterwards.
		initializeMetricsOfDefaultConfiguration();
		initializeBlacklistedMetrics();
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
		initializeDefaultIssueConfiguration();
	}

	/** Initializes the list of metrics of the default configuration. */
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

	/** Initializes the list of metrics of the default NonCode configuration. */
	private static void initializeDefaultNonCodeConfiguration() {
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	/** Initializes the list of metrics of the default issue configuration. */
	private static void initializeDefaultIssueConfiguration() {
		DEFAULT_ISSUE_CONFIGURATION_METRICS.add("Issues");
	}

	/**
	 * Initializes the list of blacklisted metrics, which are left out of the
	 * sidebar threshold configuration.
	 */
	private static void initializeBlacklistedMetrics() {
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT_YELLOW.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_RED.getName());
		BLACKLISTED_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY_YELLOW.getName());
	}

	/** Initializes the default threshold values. */
	private static void initializeDefaultThresholdValues() {
		// Arguments are yellow then red. Lower assessment values are worse here, such as 0.25
		// yellow and 0.05 red; for clone coverage higher is worse, 0.05 yellow and 0.10 red.
		setDefaultThresholdValue("File Size Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Method Length Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.10);
		setDefaultThresholdValue("Comment Completeness Assessment", 0.5, 0.5);
	}

	/**
	 * Adds a default threshold to the {@link #DEFAULT_THRESHOLD_YELLOW_VALUES}
	 * and {@link #DEFAULT_THRESHOLD_RED_VALUES} maps.
	 */
	private static void setDefaultThresholdValue(String metricName, Double yellow, Double red) {
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, yellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, red);
	}

	/** Returns whether the built-in default threshold configuration names contains the configuration name or not. */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		// An empty or null name counts as built-in through isDefaultMelnevoConfiguration.
		return isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName);
	}

	/** Returns <code>true</code> for the built-in Melnevo project configuration. */
	public static boolean isProjectDefaultConfiguration(String thresholdConfigurationName) {
		return PROJECT_THRESHOLD_CONFIGURATION_INTERVAL_NAME.equals(thresholdConfigurationName);
	}

	/** Returns <code>true</code> for the built-in Melnevo configuration and all other built-in configurations. */
	public static boolean isDefaultMelnevoConfiguration(String thresholdConfigurationName) {
		// An empty name is treated as the Melnevo default, matching
		// createMelnevoDefaultConfiguration.
		return StringUtils.isEmpty(thresholdConfigurationName) || CommonUtils.isOneOf(thresholdConfigurationName,
				MELNEVO_DEFAULT_CONFIGURATION_NAME, SIDEBAR_THRESHOLD_CONFIGURATION_NAME,
				NONCODE_THRESHOLD_CONFIGURATION_NAME, ISSUE_THRESHOLD_CONFIGURATION_NAME);
	}

	/** Creates the built-in default threshold configuration. */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String thresholdConfigurationName) {
		// A null or empty name gives the Melnevo default configuration.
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
		if (ISSUE_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName)) {
			return createIssueConfiguration();
		}
		// A project default name falls through to here, even though
		// isBuiltInThresholdConfiguration accepts it.
		throw new IllegalArgumentException("Not a built-in configuration");
	}

	/** Creates the default Melnevo threshold configuration. */
	private static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration metricThresholdConfiguration = new MetricThresholdConfiguration(
				MELNEVO_DEFAULT_CONFIGURATION_NAME);
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				metricName -> DEFAULT_CONFIGURATION_METRICS.contains(metricName));
		metricThresholdConfiguration.addMetricThresholdGroup(metricThresholdGroup);
		// Runs after the group is filled; metrics with no default value get null thresholds.
		addDefaultThresholds(metricThresholdGroup);
		return metricThresholdConfiguration;
	}

	/** Creates the Melnevo threshold configuration for the sidebar. */
	private static MetricThresholdConfiguration createSidebarConfiguration(MetricDirectorySchema schema) {
		MetricThresholdConfiguration metricThresholdConfiguration = new MetricThresholdConfiguration(
				SIDEBAR_THRESHOLD_CONFIGURATION_NAME);
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				metricName -> !BLACKLISTED_CONFIGURATION_METRICS.contains(metricName));
		metricThresholdConfiguration.addMetricThresholdGroup(metricThresholdGroup);
		return metricThresholdConfiguration;
	}

	/** Creates the Melnevo threshold configuration for the NonCode Metrics. */
	private static MetricThresholdConfiguration createNonCodeConfiguration() {
		MetricThresholdConfiguration metricThresholdConfiguration = new MetricThresholdConfiguration(
				NONCODE_THRESHOLD_CONFIGURATION_NAME);
		MetricThresholdGroup metricThresholdGroup = createThresholdGroup("non-code", DEFAULT_NONCODE_CONFIGURATION_METRICS, EMetricSchemaSource.NON_CODE_METRICS);
		metricThresholdConfiguration.addMetricThresholdGroup(metricThresholdGroup);
		return metricThresholdConfiguration;
	}

	/** Creates the Melnevo threshold configuration for the Issue Metrics. */
	private static MetricThresholdConfiguration createIssueConfiguration() {
		MetricThresholdConfiguration metricThresholdConfiguration = new MetricThresholdConfiguration(
				ISSUE_THRESHOLD_CONFIGURATION_NAME);
		MetricThresholdGroup metricThresholdGroup = createThresholdGroup("issue", DEFAULT_ISSUE_CONFIGURATION_METRICS, EMetricSchemaSource.ISSUE_METRICS);
		// The next line reads index 0, so the group must not be empty; a failed add would leave it
		// empty.
		CCSMAssert.isNotEmpty(metricThresholdGroup.getMetricThresholdList(), "The default issue metric threshold group must have one metric threshold");
		// Restricts the only issue threshold to the issue path prefix.
		metricThresholdGroup.getMetricThresholdList().get(0).setSubPath(UniformPath.EType.ISSUES.getPrefix());
		metricThresholdConfiguration.addMetricThresholdGroup(metricThresholdGroup);
		return metricThresholdConfiguration;
	}

	/**
	 * Adds default threshold values for some metrics. These values indicate,
	 * from which point a metric value is considered to be of low quality.
	 */
	private static void addDefaultThresholds(MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			// Map lookups give null for metrics with no default, leaving those thresholds unset.
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/** Creates the built-in threshold group with the given filter. */
	private static MetricThresholdGroup createDefaultThresholdGroup(MetricDirectorySchema schema,
			Predicate<String> filter) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			String metricName = entry.getName();
			if (!filter.test(metricName)) {
				continue;
			}
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			try {
				// A failed add is logged and skipped, so one bad metric does not stop the built-in
				// configuration from being created.
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group because of: "
						+ e.getMessage());
			}
		}
		return metricThresholdGroup;
	}

	/** Creates the built-in threshold group with custom metric names. */
	private static MetricThresholdGroup createThresholdGroup(String metricNamesType, Set<String> metricNames, EMetricSchemaSource metricSchemaSource) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		// The metric names come from a HashSet, so threshold order in the group is not fixed.
		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			metricThreshold.setMetricSchemaSource(metricSchemaSource);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group (of " + metricNamesType + " metrics) because of: "
						+ e.getMessage());
			}
		}
		return metricThresholdGroup;
	}
}
