/*
 * Resolves metric threshold configurations for a project, either as one named configuration or as
 * the project default, whose configurations can change over time. Each entry point first checks
 * whether the requested name is the project default. If it is, the project option
 * "threshold.configurations" is read and turned into dated configurations, falling back to
 * "Melnevo Default" when that option holds no entries. Any other name is loaded as a single
 * configuration and wrapped together with the requested date. Built-in configurations are created
 * from the metric directory schema that the project's public id selects, and user-defined ones
 * come from the global MetricThresholdConfigurationIndex.
 */
package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utils for working with threshold configurations in projects. */
public class ProjectThresholdConfigurationUtils {

	/** Returns the relevant threshold interval at the given date. */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			Date date, IStorageInfo serviceInfo) throws StorageException {
		// Unpacks the storage info into the internal id and both storage systems, then delegates
		// to the overload below.
		return getConfigurationInterval(thresholdConfigurationName, serviceInfo.getInternalId(), date,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
	}

	/** Returns the relevant threshold interval at the given date. */
	public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			InternalProjectId projectName, Date date, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {

		// The project default needs the option's dated list to find the interval for this date, so
		// it is routed away from the single-configuration path.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}
		return createConfigurationIntervalFromConfigurationName(thresholdConfigurationName, date, projectName,
				projectStorageSystem, globalStorageSystem);
	}

	/**
	 * Loading goes through the non-default loader, so an unknown name surfaces here as a
	 * StorageException rather than as null.
	 */
	private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(
			String thresholdConfigurationName, Date date, InternalProjectId projectName,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, projectName, projectStorageSystem, globalStorageSystem);
		return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
	}

	/** Returns dated configurations for the given project in form of a {@link DatedMetricThresholdConfigurations} */
	public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(IStorageInfo storageInfo,
			String thresholdConfigurationName, Date referenceDate) throws StorageException {
		// Uses the same default-versus-named split as getConfigurationInterval, but returns the
		// whole dated list instead of the interval at one date.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultDatedConfigurations(storageInfo.getInternalId(), referenceDate,
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
		}
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, storageInfo.getInternalId(), storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem());

		// A named configuration yields a list with exactly one entry, keyed by the reference date.
		DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
		list.addEntry(thresholdConfiguration, referenceDate);

		return list;
	}

	/** Returns the dated configurations of the project default */
	private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(InternalProjectId projectName,
			Date date, ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);
		// The option is looked up under the key "threshold.configurations" and typed as
		// ProjectThresholdConfigurationsOption, reading from the project option index opened just
		// above.
		ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance()
				.getOption("<p>", "threshold.configurations", null,
						ProjectThresholdConfigurationsOption.class, projectOptionIndex);

		// A missing option fails the assertion instead of falling back; only a present option with
		// a null or empty list takes the fallback below.
		CCSMAssert.isNotNull(option, "Option with name'threshold.configurations' does not exist");
		// With no time-based configurations set, the project falls back to the built-in "Melnevo
		// Default" configuration from the given date.
		if (option.thresholdConfigurationsWithTimeSpecification == null
				|| option.thresholdConfigurationsWithTimeSpecification.isEmpty()) {
			DatedMetricThresholdConfigurations datedMetricThresholdConfigurations = new DatedMetricThresholdConfigurations();
			datedMetricThresholdConfigurations.addEntry(
					loadThresholdConfiguration("Melnevo Default",
							true, projectName, projectStorageSystem, globalStorageSystem),
					date);
			return datedMetricThresholdConfigurations;
		}

		// Otherwise the dated list is built from the option's time-specified entries, given the
		// project id and both storage systems.
		return DatedMetricThresholdConfigurations
				.createFromConfigurationsWithTimeSpecification(option.thresholdConfigurationsWithTimeSpecification,
						projectName, projectStorageSystem, globalStorageSystem);
	}

	/** Returns the project default configuration interval at the given date */
	private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(
			InternalProjectId projectName, Date date, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The full dated list is built on every call, so the option is re-read each time, and only
		// the interval covering the date is kept.
		DatedMetricThresholdConfigurations defaultDatedConfigurations = getDefaultDatedConfigurations(projectName, date,
				projectStorageSystem, globalStorageSystem);
		MetricThresholdConfigurationInterval defaultInterval = defaultDatedConfigurations
				.getConfigurationInterval(date);
		return defaultInterval;
	}

	/**
	 * Returns threshold configuration with the given name.
	 *
	 * @throws IllegalArgumentException
	 *             if the given configuration name is the project default.
	 * @throws StorageException
	 *             if no configuration with the given name exists.
	 */
	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName, InternalProjectId projectName, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The project default cannot be resolved without a date, and this loader takes none.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException("This method is for all configurations except the project default.");
		}

		// Base configurations are always requested here, because the flag is passed as true.
		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(thresholdConfigurationName,
				true, projectName, projectStorageSystem, globalStorageSystem);
		// Turns a null result into a StorageException, so callers of this loader never receive
		// null.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}

		return thresholdConfiguration;
	}

	/**
	 * Loads the threshold configuration with the given name. Built-in configurations are created from the metric
	 * directory schema of the project type, all others are loaded from the global index. <br/>
	 * Note: do not call this method for the project default. Use {@link #getConfigurationInterval(String,
	 * InternalProjectId, Date, ProjectStorageSystem, GlobalStorageSystem)} to get the relevant threshold interval for a
	 * project.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, InternalProjectId projectName, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The primary public id is resolved through the global ProjectIndex because the built-in
		// branch derives the project type from it. The date is passed as null and the permission
		// flag as false, so the project default name fails the assertion in the full overload.
		return loadThresholdConfiguration(
				thresholdConfigurationName,
				loadBaseConfigurations,
				projectName,
				globalStorageSystem
						.openGlobalIndex(ProjectIndex.class).resolveProject(projectName).getPrimaryPublicId(),
				projectStorageSystem,
				globalStorageSystem,
				null,
				false
		);
	}

	/**
	 * See {@link #loadThresholdConfiguration(String, boolean, InternalProjectId, ProjectStorageSystem,
	 * GlobalStorageSystem)}.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			boolean loadBaseConfigurations, IStorageInfo storageInfo, HistoryAccessOption historyAccessOption,
			boolean allowLoadingConfigurationFromDefaultInterval) throws StorageException {
		// When reading head, the date is today with the time stripped; otherwise it is the history
		// option's timestamp. For example, a timestamp t yields new Date(t).
		Date date = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}
		return loadThresholdConfiguration(
				thresholdConfigurationName,
				loadBaseConfigurations,
				storageInfo.getInternalId(),
				storageInfo.getPrimaryPublicId(),
				storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(),
				date,
				allowLoadingConfigurationFromDefaultInterval
		);
	}

	/**
	 * Picks one of three branches by name. The project default is taken from the default interval
	 * at the given date, but only when that is allowed. A built-in name is created from the
	 * project type's schema, and any other name is read from the global index.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName, boolean loadBaseConfigurations, InternalProjectId internalId, PublicProjectId publicId, ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, Date date, boolean allowLoadingConfigurationFromDefaultInterval) throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// Passing false for the permission flag makes this assertion fail before any lookup
			// happens.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval, "Not allowed to pick a configuration from the interval");
			return getDefaultConfigurationIntervalAtDate(internalId, date, projectStorageSystem, globalStorageSystem)
					.getConfigurationAtDate(date);
		}
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// The public id becomes a uniform path whose type selects the metric retrieval
			// strategy, and that strategy supplies the schema.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(publicId.toString());
			MetricDirectorySchema schema = MetricRetrievalStrategyFactory
					.getStrategy(uniformPath.getType(), projectStorageSystem, null, null)
					.getMetricDirectorySchema();

			// The name is passed along with the schema, so different built-in names can yield
			// different configurations from the same schema.
			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		} else {
			return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName,
					loadBaseConfigurations);
		}
	}

	/** Loads a threshold configuration which is not a built-in but which is defined by the user in the global state. */
	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			GlobalStorageSystem globalStorageSystem, String thresholdConfigurationName, boolean loadBaseConfigurations)
			throws StorageException {
		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);

		// The flag chooses whether the configuration's base configuration is resolved along with
		// it.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		}
		return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
	}

	/** Evaluates and returns the {@link EvaluatedMetricThreshold} for the given display name. */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdConfigurationName,
			IStorageInfo storageInfo, String thresholdGroupName, String thresholdDisplayName, Date evaluationDate)
			throws MetricThresholdConfigurationException, StorageException {
		// The same evaluation date is used twice: once to choose the interval and once to evaluate
		// the display name within its group.
		MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval(
				thresholdConfigurationName, evaluationDate, storageInfo);
		return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName,
				evaluationDate);
	}
}
