package org.solmerio.engine.service.api;

/**
 * Used for tag-based grouping in RESTful services.
 */
public class Tags {

	/** General-purpose functionalities of the REST API. */
	public static final String API = "API";

	/** Functionalities for retrieving badges. */
	public static final String BADGE = "Badge";

	/** Baseline-related functionalities. */
	public static final String BASELINES = "Baselines";

	/** Related to external analysis results. */
	public static final String EXTERNAL_ANALYSIS = "External Analysis";

	/** Related to findings. */
	public static final String FINDINGS = "Findings";

	/** Functionalities for working with build logs. */
	public static final String LOGGING = "Logging";

	/** Related to projects. */
	public static final String PROJECT = "Project";

	/** Related to exporting/generating reports and reporting data. */
	public static final String REPORTING = "Reporting";

	/** Related to slide-export. */
	public static final String SLIDE = "Slides";

	/** Related to issues. */
	public static final String TASKS = "Tasks";

	/** Related to test-coverage. */
	public static final String TEST_COVERAGE = "Test Coverage";

	/** Related to user-management. */
	public static final String USERS = "Users";

}
