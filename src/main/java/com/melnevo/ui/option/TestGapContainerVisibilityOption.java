package com.melnevo.ui.option;

/** Option to specify the default visibility of the metrics in the test gap container table for a user profile. */
public class TestGapContainerVisibilityOption extends MetricVisibilityOptionBase {

	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "code.container.testgap.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Visibility settings for metrics in the test gap container table";

}
