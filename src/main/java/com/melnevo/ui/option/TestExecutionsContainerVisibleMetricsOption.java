package com.melnevo.ui.option;

/** Option to specify the visibility of the metrics in the test executions container table for a user profile. */
public class TestExecutionsContainerVisibleMetricsOption extends MetricVisibilityOptionBase {

	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "testexecutions.container.metrics.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Visibility settings for metrics in the test executions container table";
}
