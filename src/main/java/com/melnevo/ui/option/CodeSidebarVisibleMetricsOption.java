package com.melnevo.ui.option;

/** Option to specify the default visibility of the metrics in the code sidebar for a user profile. */
public class CodeSidebarVisibleMetricsOption extends MetricVisibilityOptionBase {

	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "code.sidebar.metrics.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Visibility settings for metrics in the sidebar of the code perspective";

}
