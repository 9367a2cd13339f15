package com.melnevo.ui.option;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Option to specify the visibility of the metrics in table-code mode in the code perspective. */
public class CodeContainerVisibleMetricsOption extends MetricVisibilityOptionBase {

	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "code.container.metrics.visibility";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Visibility settings for metrics in the code container table";

	/** Default metrics that are shown in the code container table. */
	public static final Set<String> DEFAULT_VISIBLE_METRICS = CollectionUtils.asHashSet(
			"Files",
			"Source Lines of Code",
			"Clone Coverage",
			"Number of Findings",
			"Comment Completeness Assessment",
			"Line Coverage",
			"Method Length Assessment",
			"Nesting Depth Assessment"
	);
}
