package org.solmerio.engine.index.configuration.instance;

/** Options that change how thresholds are evaluated. */
public enum EThresholdEvaluationOption {
	/** Generates an auxiliary assessment metric that is red if any threshold is violated. */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED;
}
