package org.solmerio.engine.index.configuration.instance;

import java.util.Date;

/**
 * This special metric threshold type contains thresholds with values, which
 * already have been evaluated. Time-dependent values will be set as time
 * independent value and the time-dependency of the threshold must not be
 * considered anymore.
 */
public class EvalutatedMetricThreshold extends MetricThreshold {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The date for which the thresholds in this class are evaluated. */
	private final Date evaluationDate;

	/** Constructor. */
	protected EvalutatedMetricThreshold(MetricThreshold thresholdMetadata, Date evaluationDate,
			Double computedThresholdYellow, Double computedThresholdRed) {
		super(thresholdMetadata.getName());

		// Metadata is copied from the source threshold, including the time-dependent flag, even
		// though the values stored below are already evaluated.
		this.setCustomName(thresholdMetadata.getCustomName());
		this.setPathRestriction(thresholdMetadata.getPathRestriction());
		this.setTimeDependent(thresholdMetadata.isTimeDependent());

		this.evaluationDate = evaluationDate;

		// The computed values overwrite the inherited raw fields. Either one may be null when that
		// color was not configured.
		this.setThresholdYellow(computedThresholdYellow);
		this.setThresholdRed(computedThresholdRed);
	}

	/** Returns the evaluated threshold. */
	public Double getEvaluatedThresholdYellow() {
		return getThresholdYellow();
	}

	/** Returns the evaluated threshold. */
	public Double getEvaluatedThresholdRed() {
		return getThresholdRed();
	}

	/** Returns the evaluation date. */
	public Date getEvaluationDate() {
		return evaluationDate;
	}
}
