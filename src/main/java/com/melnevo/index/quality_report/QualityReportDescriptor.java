package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A meta information & threshold profile descriptor for a {@link QualityReport}, in order
 * to keep the persisted slides separate here and obtain only the descriptive data.
 */
@ExportToJavaScript
public class QualityReportDescriptor implements Serializable {

	/** Serial version UID for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the {@link #metaInfo} property. */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";

	/** Name of the {@link #reportProfile} property. */
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "reportProfile";

	/** Meta information about this report. */
	@JsonProperty(METAINFO_PROPERTY_NAME)
	private final ReportMetaInfo metaInfo;

	/** The profile with the report start/end config. */
	@JsonProperty(REPORT_PROFILE_PROPERTY_NAME)
	private final ReportProfile reportProfile;
	
	/**
	 * @param metaInfo meta information about the contained report
	 * @param reportProfile the profile with the report start/end config
	 */
	@JsonCreator
	public QualityReportDescriptor(
			@JsonProperty(METAINFO_PROPERTY_NAME) ReportMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) ReportProfile reportProfile) {
		this.metaInfo = metaInfo;
		this.reportProfile = reportProfile;
	}

	/** @return meta information about this report */
	public ReportMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** @return the profile with the report start/end config */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}

}
