package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Date;
import java.util.Objects;

/**
 * The actual evaluated threshold for a metric at a certain entity.
 */
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The date this threshold was last evaluated. */
	@XStreamOmitField
	@JsonIgnore
	private final Date evaluationDate;

	/** Creator constructor */
	@JsonCreator
	public EvaluatedMetricThreshold(@JsonProperty("name") String metricName) {
		super(metricName);
		// The date is excluded from both JSON and XStream, so an instance read back through either
		// has a null date.
		this.evaluationDate = null;
	}

	/**
	 * Constructor
	 *
	 * @param evaluationDate
	 *            the date this threshold was evaluated.
	 * @param computedThresholdRed
	 *            the computed thresholds are copied to the final threshold since they are already evaluated.
	 */
	public EvaluatedMetricThreshold(MetricThreshold threshold, Date evaluationDate, Double computedThresholdYellow,
			Double computedThresholdRed) {
		super(threshold, computedThresholdYellow, computedThresholdRed);
		this.evaluationDate = evaluationDate;
	}

	/** Returns the date this threshold was evaluated. */
	public Date getEvaluationDate() {
		return evaluationDate;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return super.toString() + " with evaluation date: " + evaluationDate;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		EvaluatedMetricThreshold that = (EvaluatedMetricThreshold) o;
		// The name, the thresholds, sub path, schema source and assessment specification of the
		// base class take part as well as the evaluation date.
		return Objects.equals(getMetricName(), that.getMetricName())
				&& Objects.equals(getCustomName(), that.getCustomName())
				&& Objects.equals(getThresholdYellow(), that.getThresholdYellow())
				&& Objects.equals(getThresholdRed(), that.getThresholdRed())
				&& Objects.equals(getSubPath(), that.getSubPath())
				&& getMetricSchemaSource() == that.getMetricSchemaSource()
				&& getAssessmentSpecification() == that.getAssessmentSpecification()
				&& Objects.equals(evaluationDate, that.evaluationDate);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Kept consistent with equals by hashing a part of its fields.
		return Objects.hash(getMetricName(), getThresholdYellow(), getThresholdRed(), getSubPath(), evaluationDate);
	}
}
