/*
 * Defines a report slide whose single parameter is free Markdown text, with a sample of a heading,
 * two bullets and a Java code block as its default. The slide is tied to the CUSTOM entry of
 * EReportSlide.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A slide with arbitrary Markdown content.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Custom", previewImageFileName = "custom-slide.png")
public class CustomSlide extends ReportSlideBase {

	@JsonCreator
	public CustomSlide() {
		super();
	}

	@Override
	protected SlideParametersBase instantiateSlideParameters() {
		return new CustomSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.CUSTOM;
	}

	@ExportToJavaScript
	public static class CustomSlideParameters extends SlideParametersBase {

		/**
		 * SlideParametersBase reads this annotation by reflection, so the report form shows this
		 * field as a multiline text box.
		 */
		@ASlideParameter(formattedName = "Slide content", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String markdownContent = "## Custom Slide\n" + "* Bullet Point 1\n" + "* Another important thing\n"
				+ "```java\n" + "System.out.println(\"Code Sample\");\n" + "```";
	}

}
