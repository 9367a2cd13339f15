package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Contains the parameters of a request to render a slide and the time span that the slide belongs to, if any
 */
@ExportToJavaScript
public class SlideRenderRequestContent<T extends SlideParametersBase> {
	/**
	 * Specific parameters related to the slide to render
	 */
	@JsonProperty("parameters")
	private T parameters;

	/**
	 * The profile containing data about the baseline and end time of the current report (e.g. if it is an interval or
	 * snapshot report).
	 */
	@JsonProperty("reportProfile")
	private ReportProfile reportProfile;

	/**
	 * Used by Jackson to build the request from JSON; either field is null when it is absent from
	 * the body.
	 */
	@JsonCreator
	public SlideRenderRequestContent(@JsonProperty("parameters") T parameters,
							   @JsonProperty("reportProfile") ReportProfile reportProfile) {
		this.parameters = parameters;
		this.reportProfile = reportProfile;
	}

	/**
	 * 
	 * @return the parameters for the report slide
	 */
	public T getParameters() {
		return parameters;
	}

	/**
	 * 
	 * @return the reportProfile for the report slide
	 */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}

	/**
	 * Set the parameters for the report slide
	 * 
	 * @param parameters
	 */
	public void setParameters(T parameters) {
		this.parameters = parameters;
	}

	/**
	 * Set the report profile for the report slide
	 * 
	 * @param reportProfile
	 */
	public void setReportProfile(ReportProfile reportProfile) {
		this.reportProfile = reportProfile;
	}
}
