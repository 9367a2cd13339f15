package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Report slide for a title page. */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Title", previewImageFileName = "title-slide.png")
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, SlideRenderDataBase> {

	/** Version used during serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. Needed for Jackson. */
	@JsonCreator
	public TitleSlide() {
	}

	/** Constructor. Sets a default slide title and subtitle(s). */
	public TitleSlide(String title, ReportProfile profile, String resolvedProjectName) {
		// The parameters exist before this body runs, as provided through
		// instantiateSlideParameters, so the setters can be called directly.
		getSlideParameters().setTitle(title);
		getSlideParameters().setSubTitles(createDefaultSubtitles(profile, resolvedProjectName));
	}

	@Override
	protected TitleSlideParameters instantiateSlideParameters() {
		return new TitleSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	/** Returns default subtitle (reporting period and project name) */
	private String createDefaultSubtitles(ReportProfile profile, String resolvedProjectName) {
		// Month and year are formatted separately so that the subtitle can leave out whichever
		// parts the start and end share.
		String startMonth = DateUtils.formatDate(profile.getBaselineWithType().getTimestamp(), "MMM");
		String endMonth = DateUtils.formatDate(profile.getEndWithType().getTimestamp(), "MMM");
		String startYear = DateUtils.formatDate(profile.getBaselineWithType().getTimestamp(), "yyyy");
		String endYear = DateUtils.formatDate(profile.getEndWithType().getTimestamp(), "yyyy");
		StringBuilder subTitleBuilder = new StringBuilder();
		// Example: a baseline in Jan 2023 and an end in Mar 2023 give "Jan  to Mar 2023". A
		// baseline in Nov 2022 and an end in Feb 2023 give "Nov 2022 to Feb 2023". The same month
		// and year give "Jan 2023".
		subTitleBuilder.append(startMonth).append(" ");
		if (!startYear.equals(endYear)) {
			subTitleBuilder.append(startYear);
		}
		// The range part is added when either the month or the year differs. Equal month names in
		// different years still need the end part.
		if (!startYear.equals(endYear) || !startMonth.equals(endMonth)) {
			subTitleBuilder.append(" to ").append(endMonth).append(" ");
		}
		subTitleBuilder.append(endYear);
		// Subtitles are multiline, so the project name goes on its own line.
		subTitleBuilder.append("\nProject: ").append(resolvedProjectName);
		return subTitleBuilder.toString();
	}

	/** Parameters class for the {@link TitleSlide}. */
	@ExportToJavaScript
	public static class TitleSlideParameters extends SlideParametersBase {

		/** Version used during serialization. */
		private static final long serialVersionUID = 1;

		/** The title of the quality report. */
		@SlideParameter(formattedName = "Presentation Title", type = ESlideOptionType.STRING)
		private String title;

		/** The subtitle of the quality report. */
		@SlideParameter(formattedName = "Subtitles", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String subTitles;

		/** URL to an image that is put to a banner. */
		@SlideParameter(formattedName = "Banner Image", inputHint = "Url", type = ESlideOptionType.STRING)
		private String headerImageUrl = "images/reports/report-cover-strip.jpg";

		/** Logo url for the upper right corner. */
		@SlideParameter(formattedName = "Company Logo", inputHint = "Url", type = ESlideOptionType.STRING)
		private String companyLogoUrl = "images/reports/cqse-logo.png";

		/**
		 * The title slide shows no project-specific data, so it references no project even when
		 * the subtitle names one.
		 */
		@Override
		public List<String> getReferencedProjects() {
			return Collections.emptyList();
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setSubTitles(String subTitles) {
			this.subTitles = subTitles;
		}
	}
}
