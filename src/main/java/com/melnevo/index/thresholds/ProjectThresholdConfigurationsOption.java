package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.ACustomTypeOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Option that stores the threshold configurations to be applied as well as the dates when they are applied.
 */
@OptionCategory(category = EOptionCategory.THRESHOLDS)
public class ProjectThresholdConfigurationsOption implements IOptionWithStorageAwareValidation {

	/** Required for persistence. */
	private static final long serialVersionUID = 1L;

	/**
	 * This key is also used by the utilities to read the option from the project option index.
	 */
	public static final String OPTION_NAME = "threshold.configurations";
	public static final String OPTION_DESCRIPTION = "Threshold Configuration List";

	/**
	 * A list of threshold configurations to be applied to the project with a reference to the date they are
	 * applied. Each threshold configuration is applied as long as not another threshold configuration is applied on a
	 * later date. Each date must only occur once, and only the first entry may have no date. Must be set when
	 * validated.
	 */
	@JsonProperty(value = "thresholdConfigurationsWithTimeSpecification")
	@ACustomTypeOption
	@OptionFieldDescription(description = "Threshold configuration list")
	public List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification = null;

	/**
	 * The storage-free check accepts everything; the real checks need storage and are done in the
	 * overload below.
	 */
	@Override
	public String validate() {
		/* We have to implement the storage independent method even if we don't use it. */
		return null;
	}

	/**
	 * Order matters: dates must be evaluated before sorting, and the checks below assume the
	 * sorted order. Returns null when valid, otherwise an error message. The list is sorted in
	 * place as a side effect.
	 */
	@Override
	public String validate(IStorageInfo storageInfo) {
		// A null list here is a programming error, so it throws instead of returning a message.
		Preconditions.checkNotNull(thresholdConfigurationsWithTimeSpecification, "Must not be null if set from the UI");
		try {
			evaluateDates(storageInfo);
			Collections.sort(thresholdConfigurationsWithTimeSpecification);
			ensureDatesUnique(thresholdConfigurationsWithTimeSpecification);
			ensureTimeSpecificationsCorrect(thresholdConfigurationsWithTimeSpecification);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			return e.getMessage();
		}

		return DatedMetricThresholdConfigurations
				.areConfigurationsWithTimeSpecificationValid(thresholdConfigurationsWithTimeSpecification, storageInfo);
	}

	/**
	 * Each entry turns its time specification into a concrete date using the project's baselines
	 * and repository revisions.
	 */
	private void evaluateDates(IStorageInfo storageInfo) throws StorageException {
		BaselineIndex baselineIndex = storageInfo.getProjectStorageSystem()
				.openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = storageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryRevisionIndex.class,
						null);
		for (MetricThresholdConfigurationWithTimeSpecification entry : thresholdConfigurationsWithTimeSpecification) {
			entry.evaluateDate(baselineIndex, revisionIndex);
		}
	}

	/**
	 * Two entries on the same date would make it unclear which configuration applies. A null date
	 * is counted too, so at most one entry may lack a date.
	 */
	private static void ensureDatesUnique(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
			throws MetricThresholdConfigurationException {

		Set<Date> usedDates = new HashSet<>();
		for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
			Date date = configurationWithTimeSpecification.getEvaluatedDate();
			if (!usedDates.add(date)) {
				throw new MetricThresholdConfigurationException("Date is used multiple times: " + date);
			}
		}
	}

	/**
	 * Expects the list sorted so that the entry without a date comes first. It then requires
	 * exactly that one entry to have a null date, as the start of the timeline.
	 */
	private static void ensureTimeSpecificationsCorrect(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
			throws MetricThresholdConfigurationException {
		if (thresholdConfigurationsWithTimeSpecification.isEmpty()) {
			throw new MetricThresholdConfigurationException("Threshold configurations can't be empty.");
		}

		// The first entry must have no date, so it covers all time before the first dated entry;
		// otherwise early dates would have no configuration.
		if (thresholdConfigurationsWithTimeSpecification.get(0).getEvaluatedDate() != null) {
			throw new MetricThresholdConfigurationException(
					"Evaluated date of first threshold configuration must be null.");
		}

		// All later entries need a date, because each starts where the one before it ends.
		for (MetricThresholdConfigurationWithTimeSpecification thresholdConfiguration : Iterables
				.skip(thresholdConfigurationsWithTimeSpecification, 1)) {
			if (thresholdConfiguration.getEvaluatedDate() == null) {

				throw new MetricThresholdConfigurationException("Evaluated date of threshold configuration " +
						thresholdConfiguration.getThresholdConfigurationName() + " can't be null.");
			}
		}
	}
}
