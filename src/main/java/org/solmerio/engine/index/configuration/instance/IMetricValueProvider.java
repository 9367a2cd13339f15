package org.solmerio.engine.index.configuration.instance;

import java.util.Date;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Provides information about the first commit date and a metric value for a specific date and traffic light color.
 */
public interface IMetricValueProvider {

	/**
	 * Takes the metric name and the path restriction to compute the metric value for the timestamp using the given
	 * traffic light color. The path restriction might be <code>null</code>. This should return the metric value for the
	 * latest timestamp that is smaller or equals the given timestamp.
	 */
	Double getValueForMetric(String metricName, String pathRestriction, Date timestamp, ETrafficLightColor color);

	/** Returns the timestamp of the first commit */
	Date getFirstCommitDate();
}
