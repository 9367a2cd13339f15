/*
 * Defines the custom slide, keyed to EReportSlide.CUSTOM, whose only user input is free Markdown
 * text for the slide body.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
@ReportSlide(userVisibleName = "Custom", previewImageFileName = "custom-slide.png")
public class CustomSlide extends ReportSlideBase {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public CustomSlide() {
		super();
	}

	/**
	 * The raw base type leaves the declared return as SlideParametersBase, but the object is
	 * always a CustomSlideParameters holding the sample Markdown.
	 */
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

		private static final long serialVersionUID = 1L;

		/**
		 * A new slide shows this sample until the user edits it: a heading, two bullet points and
		 * a fenced Java code block.
		 */
		@SlideParameter(type = ESlideOptionType.MULTILINE_STRING, inputHint = "Markdown supported", formattedName = "Slide content")
		private String markdownContent = "## Custom Slide\n" +
				"* Bullet Point 1\n" +
				"* Another important thing\n" +
				"```java\n" +
				"System.out.println(\"Code Sample\");\n" +
				"```";

		/** Needed by json-unmarshaller */
		public CustomSlideParameters() {
			// This constructor is needed by json-unmarshaller
		}

		/**
		 * Markdown content names no project, so this slide never references one.
		 */
		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}
	}

}
