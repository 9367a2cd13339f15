package com.melnevo.ui.option;

/** Option to specify the visibility of the metrics in the architecture container table for a user profile. */
public class ArchitectureContainerVisibleMetricsOption extends MetricVisibilityOptionBase {

	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "architecture.container.metrics.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Visibility settings for metrics in the architecture container table";
}
