package com.melnevo.ui.option;

/** Option to specify the visibility of the metrics in the activity perspective for a user profile. */
public class ActivityPerspectiveVisibleMetricsOption extends MetricVisibilityOptionBase {

	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "activity.metrics.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Visibility settings for metrics in the activity perspective";
}
