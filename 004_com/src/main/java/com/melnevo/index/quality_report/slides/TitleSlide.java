package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The first slide of a report, displaying the report title and custom logos.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Title", previewImageFileName = "title-slide.png")
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, SlideRenderDataBase> {

	/**
	 * Jackson uses this no-argument constructor to create the slide.
	 */
	@JsonCreator
	public TitleSlide() {
		super();
	}

	@Override
	protected TitleSlideParameters instantiateSlideParameters() {
		return new TitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	/**
	 * title and subTitles default to null. The banner and logo default to relative image paths,
	 * which are used unchanged when the form leaves them alone.
	 */
	@ExportToJavaScript
	public static class TitleSlideParameters extends SlideParametersBase {
		/**
		 * The title of the report
		 */
		@ASlideParameter(formattedName = "Presentation Title", type = ESlideOptionType.STRING)
		private String title;
		/**
		 * The subtitles, e.g. month, year, version etc.
		 */
		@ASlideParameter(formattedName = "Subtitles", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String subTitles;

		/**
		 * A custom URL to provide a header image for this report
		 */
		@ASlideParameter(formattedName = "Banner Image", inputHint = "Url", type = ESlideOptionType.STRING)
		private String headerImageUrl = "images/reports/report-cover-strip.jpg";
		/**
		 * A URL of the company logo shown in the report
		 */
		@ASlideParameter(formattedName = "Company Logo", inputHint = "Url", type = ESlideOptionType.STRING)
		private String companyLogoUrl = "images/reports/cqse-logo.png";
	}
}
