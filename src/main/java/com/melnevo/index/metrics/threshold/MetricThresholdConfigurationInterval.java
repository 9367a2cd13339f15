package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A threshold configuration together with the time interval in which it applies: from the start date (inclusive; null
 * if it applies since ever) to the end date (exclusive; null if it applies until further notice).
 */
public class MetricThresholdConfigurationInterval {

	/** The configuration that applies in the interval. */
	private final MetricThresholdConfiguration configuration;

	/** The first date of the interval, or null if it is open. */
	private final Date start;

	/** The first date after the interval, or null if it is open. */
	private final Date end;

	/** Constructor. */
	public MetricThresholdConfigurationInterval(MetricThresholdConfiguration configuration, Date start, Date end) {
		CCSMAssert.isNotNull(configuration, "The configuration of an interval must not be null");
		CCSMAssert.isTrue(start == null || end == null || start.before(end), "The interval must not be empty");
		this.configuration = configuration;
		this.start = start;
		this.end = end;
	}

	/**
	 * Creates an interval in which the single given configuration applies at all times. The date is the reference
	 * date for which the configuration was chosen; it must lie in the interval, which it always does.
	 */
	public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
			MetricThresholdConfiguration configuration, Date date) {
		MetricThresholdConfigurationInterval interval = new MetricThresholdConfigurationInterval(configuration, null,
				null);
		CCSMAssert.isTrue(interval.contains(date), "The reference date must lie in the interval");
		return interval;
	}

	/** Returns whether the date lies in the interval. A null date stands for "now". */
	public boolean contains(Date date) {
		Date checkedDate = date;
		if (checkedDate == null) {
			checkedDate = new Date();
		}
		return (start == null || !checkedDate.before(start)) && (end == null || checkedDate.before(end));
	}

	/** Returns the first date of the interval, or null if it is open. */
	public Date getStart() {
		return start;
	}

	/** Returns the first date after the interval, or null if it is open. */
	public Date getEnd() {
		return end;
	}

	/** Returns the configuration that applies at the given date, which must lie in the interval. */
	public MetricThresholdConfiguration getConfigurationAtDate(Date date) {
		CCSMAssert.isTrue(contains(date), "Date " + date + " is outside of the interval from " + start + " to " + end);
		return configuration;
	}

	/**
	 * Evaluates the threshold with the given display name in the given group of the configuration that applies at the
	 * given date: the threshold's yellow and red limits become the evaluated limits at that date. Returns an empty
	 * optional if the configuration (including its base configurations) has no such threshold.
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
			String thresholdGroupName, Date date) throws MetricThresholdConfigurationException {
		Optional<MetricThreshold> threshold = getConfigurationAtDate(date).findThreshold(thresholdGroupName,
				thresholdDisplayName);
		if (!threshold.isPresent()) {
			return Optional.empty();
		}
		MetricThreshold metricThreshold = threshold.get();
		return Optional.of(new EvaluatedMetricThreshold(metricThreshold, date, metricThreshold.getThresholdYellow(),
				metricThreshold.getThresholdRed()));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return configuration.getName() + " [" + start + ", " + end + ")";
	}
}
