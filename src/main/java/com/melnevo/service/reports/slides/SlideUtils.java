package com.melnevo.service.reports.slides;

/**
 * Holds all constant for slide rendering services;
 */
public class SlideUtils {

	/**
	 * Message to be attached to services that do not require any permissions, but have to manually check them later on
	 */
	public static final String SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL =
			"This service has to access data of potentially multiple projects that are part of this report. "
					+ "Therefore, permissions for specific projects have to be checked manually";

	/**
	 * Slide render service tag for OpenApi documentation
	 */
	public static final String REPORTING_SERVICE_TAG = "reporting";

	/**
	 * Slide render service tag for OpenApi documentation
	 */
	public static final String SLIDE_SERVICE_TAG = "slides";
}
