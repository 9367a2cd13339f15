package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The type of the input element in the report creation form.
 */
@ExportToJavaScript
public enum ESlideOptionType {
	/** A simple text box */
	STRING,
	/** A multiline text box */
	MULTILINE_STRING,
	/** A metric selection */
	METRIC,
	/** A project, branch, path selection */
	PROJECT_BRANCH_PATH,
	/** A task status list selection */
	TASK_STATUSES,
	/** A baseline relation selection */
	BASELINE_RELATION,
	/** A list of comments */
	COMMENTS,
	/** A project selection */
	PROJECT
}
