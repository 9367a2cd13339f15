/*
 * Holds the two identifying parts of a quality report, its meta info and its profile, as final
 * references that Jackson fills through the annotated constructor.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class QualityReportDescriptor implements Serializable {

	/**
	 * Protected so that QualityReport's creator binds the same JSON keys as this one.
	 */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "reportProfile";
	private final ReportMetaInfo metaInfo;
	private final ReportProfile reportProfile;

	@JsonCreator
	public QualityReportDescriptor(
			@JsonProperty(METAINFO_PROPERTY_NAME) ReportMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) ReportProfile reportProfile
	) {
		this.metaInfo = metaInfo;
		this.reportProfile = reportProfile;
	}

	public ReportMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public ReportProfile getReportProfile() {
		return reportProfile;
	}


}
