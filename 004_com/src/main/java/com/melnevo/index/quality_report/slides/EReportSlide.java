package com.melnevo.index.quality_report.slides;

import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * All the slides that can be present in a report.
 *
 */
@ExportToJavaScript
public enum EReportSlide {
	// enter all your custom slides and assign them to your corresponding implementations
	TITLE(TitleSlide.class, TitleSlide.TitleSlideParameters.class, Constants.TITLE_SLIDE_PATH_SUFFIX), //
	/**
	 * Constant names need not match class names: this constant maps to MetricBarChartSlide, whose
	 * getSlideType returns it.
	 */
	METRIC_ASSESSMENT(MetricBarChartSlide.class, MetricBarChartSlide.MetricBarChartSlideParameters.class,
			Constants.METRIC_BAR_CHART_SLIDE_PATH_SUFFIX), //
	TASKS(TasksSlide.class, TasksSlide.TasksSlideParameters.class, Constants.TASKS_SLIDE_PATH_SUFFIX), //
	/**
	 * Each slide class is paired here with its parameter class and its service path suffix. A new
	 * slide needs its own constant and a getSlideType that returns it.
	 */
	CUSTOM(CustomSlide.class, CustomSlide.CustomSlideParameters.class, Constants.CUSTOM_SLIDE_PATH_SUFFIX),
	;

	/**
	 * The class object of the slide that this enum is representing.
	 */
	public final Class<? extends ReportSlideBase> slideClass;
	/**
	 * The class object of the parameters of that slide.
	 */
	public final Class<? extends SlideParametersBase> slideParameterClass;
	/**
	 * The id of the slide service.
	 */
	public final String serviceId;

	EReportSlide(Class<? extends ReportSlideBase> slideClass, Class<? extends SlideParametersBase> slideParameterClass,
			String serviceId) {
		this.slideClass = slideClass;
		this.slideParameterClass = slideParameterClass;
		// Only the service id is asserted non-null; the two class objects are stored without a
		// check.
		CCSMAssert.isNotNull(serviceId, "Id of slide service has to be present");
		this.serviceId = serviceId;
	}

	/**
	 * Constants necessary for the paths of the slides
	 */
	public static class Constants {

		/**
		 * The prefix of any slide api<br>
		 * "{@value}"
		 */
		public static final String SLIDE_API_PREFIX = "api/slides/";
		/**
		 * The suffix of the slide types path<br>
		 * "{@value}"
		 */
		public static final String SLIDE_TYPES_PATH_SUFFIX = "slide-types";

		/**
		 * The suffix of the path for the slide rendering<br>
		 * "{@value}"
		 */
		public static final String CUSTOM_SLIDE_PATH_SUFFIX = "custom-slide";
		/**
		 * The suffix of the path for the slide rendering<br>
		 * "{@value}"
		 */
		public static final String METRIC_BAR_CHART_SLIDE_PATH_SUFFIX = "metric-barchart-slide";
		/**
		 * The suffix of the path for the slide rendering<br>
		 * "{@value}"
		 */
		public static final String TITLE_SLIDE_PATH_SUFFIX = "title-slide";
		/**
		 * The suffix of the path for the slide rendering<br>
		 * "{@value}"
		 */
		public static final String TASKS_SLIDE_PATH_SUFFIX = "tasks-slide";
	}
}
