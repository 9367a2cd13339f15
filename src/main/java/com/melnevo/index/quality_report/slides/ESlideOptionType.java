/*
 * Lists the input kinds that a slide parameter can declare in the type of its SlideParameter
 * annotation, for example BOOLEAN for a flag or COMMENTS for a comment list.
 */
package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Allowed type for a user input slide property. */
@ExportToJavaScript
public enum ESlideOptionType {

	STRING,
	MULTILINE_STRING,
	NUMERIC_OR_ASSESSMENT_METRIC,
	TREND_CHART_METRIC,
	THRESHOLD_PROFILE_METRIC,
	PROJECT_BRANCH_PATH,
	TASK_STATUSES,
	COMMENTS,
	PROJECT,
	IMAGE_UPLOAD,
	SINGLE_FINDING,
	MULTISELECT,
	MULTISELECT_SYSTEM_QUALITY_OVERVIEW,
	MULTISELECT_TASKS,
	BOOLEAN,
	ASSESSMENT_METRIC,
	ONE_OF_ENUM_SELECTION,
	TASK_TAGS
}
