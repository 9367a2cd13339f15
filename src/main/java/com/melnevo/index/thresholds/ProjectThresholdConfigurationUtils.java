/*
 * Resolves a threshold configuration name into loaded threshold configurations: a dated list, the
 * interval in effect at a date, or a single configuration, and evaluates one threshold through
 * that interval. Names fall into three cases, checked in this order: the project default name,
 * resolved through the project's threshold configurations option or, when that option holds no
 * list, one fallback configuration; built-in names, generated from the project's metric directory
 * schema; and all other names, read from the global threshold configuration index. Entry points
 * taking an IStorageInfo only unpack the project name and the project and global storage systems,
 * then delegate to the overloads that take them explicitly.
 */
package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Utility methods for project threshold configurations.
 */
public class ProjectThresholdConfigurationUtils {

	/** Gets the {@link MetricThresholdConfigurationInterval} based on the given config name. */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			Date date, IStorageInfo serviceInfo) throws StorageException {
		return getConfigurationInterval(thresholdConfigurationName, serviceInfo.getProjectName(), date,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Gets the {@link MetricThresholdConfigurationInterval} that shall be applied based on the given threshold
	 * configuration name.
	 */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			String projectName, Date date, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The project default name is not looked up as a stored configuration; it is resolved from
		// the project's option at the given date, which may switch configurations over time.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// The full dated list is built first and the interval containing the date is then
			// picked from it.
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}

		// we know it is a specific threshold configuration
		return createConfigurationIntervalFromConfigurationName(thresholdConfigurationName, date, projectName,
				projectStorageSystem, globalStorageSystem);
	}

	/**
	 * Creates a {@link MetricThresholdConfigurationInterval} from the given configuration name. The given date is only
	 * used during the creation.
	 */
	private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(
			String thresholdConfigurationName, Date date, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {

		// This throws for an unknown name, so the interval below is never created from a null
		// configuration.
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, projectName, projectStorageSystem, globalStorageSystem);

		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	/**
	 * Returns the dated list for a name: for the project default, the project's time-specified
	 * list or the fallback; for any other name, a one-entry list whose only entry is dated at
	 * referenceDate.
	 */
	public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(IStorageInfo storageInfo,
			String thresholdConfigurationName, Date referenceDate) throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultDatedConfigurations(storageInfo.getProjectName(), referenceDate,
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		}

		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, storageInfo.getProjectName(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem());

		// A named configuration has no time switching, so it is wrapped as the sole entry of a new
		// list.
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		list.addEntry(thresholdConfiguration, referenceDate);
		return list;
	}

	private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(String projectName, Date date,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The option is read from the project's own option index, so each project can hold its own
		// list.
		ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);

		ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance().getOption(
				"<p>", ProjectThresholdConfigurationsOption.OPTION_NAME, null,
				ProjectThresholdConfigurationsOption.class, projectOptionIndex);
		// The registry lookup must yield an option object even when the project never set it; only
		// its list field may then be null.
		CCSMAssert.isNotNull(option,
				"Option with name'" + ProjectThresholdConfigurationsOption.OPTION_NAME + "' does not exist");

		// When the list is set, it is expected to have passed the option's storage-aware
		// validation, which evaluates dates, sorts entries, requires unique dates and allows a
		// missing date only on the first entry.
		if (option.thresholdConfigurationsWithTimeSpecification != null) {
			return DatedMetricThresholdConfigurations.createFromConfigurationsWithTimeSpecification(
					option.thresholdConfigurationsWithTimeSpecification, projectName, projectStorageSystem,
					globalStorageSystem);

		}

		// Without a project setting, the single "Melnevo Default" configuration applies, dated
		// at the given date.
		DatedMetricThresholdConfigurations datedMetricThresholdConfigurations = new DatedMetricThresholdConfigurations();
		// This uses the date-less loader with base configurations loaded, so no date or
		// default-interval permission is passed along.
		datedMetricThresholdConfigurations.addEntry(
				loadThresholdConfiguration(
						"Melnevo Default", true, projectName,
						projectStorageSystem, globalStorageSystem),
				date);
		return datedMetricThresholdConfigurations;
	}

	private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(String projectName,
			Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The interval is chosen from the dated list using the same date that was passed in to
		// build it.
		return getDefaultDatedConfigurations(projectName, date, projectStorageSystem, globalStorageSystem)
				.getConfigurationInterval(date);
	}

	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Rejecting the default name here keeps callers from getting a single configuration where
		// a dated list is meant to apply.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException(
					"This method is for all configurations except the project default.");
		}

		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(thresholdConfigurationName,
				true, projectName, projectStorageSystem, globalStorageSystem);

		// A lookup that finds nothing is turned into a StorageException naming the configuration,
		// so callers never receive null from this method.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}

		return thresholdConfiguration;
	}

	/** Loads the threshold configuration with the given name without a date. */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Date is null and default-interval loading is disallowed, so passing the project default
		// name through this overload fails the assertion in the full overload.
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName,
				projectStorageSystem, globalStorageSystem, null, false);
	}

	/** Loads the threshold configuration with the given name and given access history. */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, IStorageInfo storageInfo, HistoryAccessOption historyAccessOption,
			boolean allowLoadingConfigurationFromDefaultInterval) throws StorageException {
		// Reads at head use today's date without time; any other history access uses its
		// timestamp, so a timestamp of 0 gives new Date(0).
		Date date = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}
		return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations,
				storageInfo.getProjectName(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(), date, allowLoadingConfigurationFromDefaultInterval);
	}

	/** Loads the threshold configuration with the given name. */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, Date date,
			boolean allowLoadingConfigurationFromDefaultInterval) throws StorageException {

		// For the project default name, the configuration active at the date is taken from the
		// interval at that same date.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// The caller must opt in explicitly, because the result then depends on the date
			// rather than on the name alone.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval,
					"Not allowed to pick a configuration from the interval");
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem)
					.getConfigurationAtDate(date);

		}

		// Built-in configurations are not stored; they are created on each call from the project's
		// metric directory schema.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(projectName,
					projectStorageSystem);
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		}

		// Every name that is neither the project default nor built-in is looked up in global
		// storage only.
		return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName,
				loadBaseConfigurations);
	}

	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			SchemaAwareStorageSystem globalStorageSystem, String thresholdConfigurationName,
			boolean loadBaseConfigurations) throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

		// The flag decides whether the index also loads the base configurations of the named
		// configuration.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		}

		return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
	}

	/**
	 * Uses the threshold configuration with the given thresholdConfigurationName to evaluate the threshold with the
	 * given display name and group at the given evaluation date.
	 */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(
			String thresholdConfigurationName, IStorageInfo storageInfo,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate)
			throws MetricThresholdConfigurationException, StorageException {

		// The interval is resolved at evaluationDate, and the same date is passed again so the
		// evaluation selects from it.
		MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval
				(thresholdConfigurationName, evaluationDate, storageInfo);
		// The display name comes before the group name here, the reverse of this method's
		// parameter order.
		return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName,
				evaluationDate);
	}

}
