package com.melnevo.index.metrics.threshold;

import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The threshold configurations of a project over time: each entry is a configuration with the date from which on it
 * applies (null for an entry that applies since ever). An entry applies until the date of the next one.
 */
public class DatedMetricThresholdConfigurations {

	/** Orders the entries by their dates, the entry without date first. */
	private static final Comparator<Pair<Date, MetricThresholdConfiguration>> BY_DATE = Comparator
			.comparing(Pair::getFirst, Comparator.nullsFirst(Comparator.naturalOrder()));

	/** The entries, sorted by their dates. */
	private final List<Pair<Date, MetricThresholdConfiguration>> entries = new ArrayList<>();

	/**
	 * Adds the configuration applying from the given date on (null: since ever). Replaces an entry of the same date.
	 */
	public void addEntry(MetricThresholdConfiguration configuration, Date date) {
		CCSMAssert.isNotNull(configuration, "The configuration must not be null");
		entries.removeIf(entry -> date == null ? entry.getFirst() == null : date.equals(entry.getFirst()));
		entries.add(new Pair<>(date, configuration));
		entries.sort(BY_DATE);
	}

	/**
	 * Returns the interval of the configuration that applies at the given date (null: now): the entry with the latest
	 * date not after the given one, ending at the date of the next entry. A date before all entries gets the first
	 * entry, which then applies since ever.
	 */
	public MetricThresholdConfigurationInterval getConfigurationInterval(Date date) {
		CCSMAssert.isFalse(entries.isEmpty(), "No threshold configuration is given");
		Date checkedDate = date;
		if (checkedDate == null) {
			checkedDate = new Date();
		}

		int index = 0;
		for (int i = 0; i < entries.size(); i++) {
			Date entryDate = entries.get(i).getFirst();
			if (entryDate == null || !entryDate.after(checkedDate)) {
				index = i;
			}
		}

		Date start = entries.get(index).getFirst();
		if (index == 0) {
			start = null;
		}
		Date end = null;
		if (index + 1 < entries.size()) {
			end = entries.get(index + 1).getFirst();
		}
		return new MetricThresholdConfigurationInterval(entries.get(index).getSecond(), start, end);
	}

	/**
	 * Creates the dated configurations from the project's configurations with time specification: their dates are
	 * evaluated (from baselines and revisions of the project) and their configurations loaded.
	 */
	public static DatedMetricThresholdConfigurations createFromConfigurationsWithTimeSpecification(
			List<MetricThresholdConfigurationWithTimeSpecification> configurationsWithTimeSpecification,
			String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class,
				null);

		DatedMetricThresholdConfigurations result = new DatedMetricThresholdConfigurations();
		for (MetricThresholdConfigurationWithTimeSpecification entry : configurationsWithTimeSpecification) {
			entry.evaluateDate(baselineIndex, revisionIndex);
			MetricThresholdConfiguration configuration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
					entry.getThresholdConfigurationName(), true, projectName, projectStorageSystem,
					globalStorageSystem);
			if (configuration == null) {
				throw new StorageException(
						"Threshold configuration with name " + entry.getThresholdConfigurationName() + " not found");
			}
			result.addEntry(configuration, entry.getEvaluatedDate());
		}
		return result;
	}

	/**
	 * Checks that each of the given configurations with time specification names an existing configuration other than
	 * the project default (which is defined by these configurations). Returns null if all are valid, otherwise an
	 * error message.
	 */
	public static String areConfigurationsWithTimeSpecificationValid(
			List<MetricThresholdConfigurationWithTimeSpecification> configurationsWithTimeSpecification,
			IStorageInfo storageInfo) {
		for (MetricThresholdConfigurationWithTimeSpecification entry : configurationsWithTimeSpecification) {
			String name = entry.getThresholdConfigurationName();
			if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(name)) {
				return "The project default threshold configuration can't be used to define itself.";
			}
			try {
				if (ProjectThresholdConfigurationUtils.loadThresholdConfiguration(name, false,
						storageInfo.getProjectName(), storageInfo.getProjectStorageSystem(),
						storageInfo.getGlobalStorageSystem()) == null) {
					return "Threshold configuration " + name + " does not exist.";
				}
			} catch (StorageException e) {
				return "Threshold configuration " + name + " could not be loaded: " + e.getMessage();
			}
		}
		return null;
	}
}
