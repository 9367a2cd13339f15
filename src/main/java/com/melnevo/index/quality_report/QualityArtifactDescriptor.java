package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** JavaScript equivalent is "QualityArtifactDescriptor". */
@ExportToTypeScript
public class QualityArtifactDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared JSON property names, also used by subclass creators such as QualityReport, so the
	 * keys stay identical for every artifact type.
	 */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "qualityArtifactProfile";
	/** Meta-information */
	@JsonProperty(METAINFO_PROPERTY_NAME)
	private final QualityArtifactMetaInfo metaInfo;
	/** Profile parameters of the quality report */
	@JsonProperty(REPORT_PROFILE_PROPERTY_NAME)
	private final QualityArtifactProfile qualityArtifactProfile;

	/**
	 * Jackson builds instances through this constructor, so both parameters must keep the same
	 * property names as the fields or deserialization drops their values.
	 */
	@JsonCreator
	public QualityArtifactDescriptor(
			@JsonProperty(METAINFO_PROPERTY_NAME) QualityArtifactMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) QualityArtifactProfile qualityArtifactProfile) {
		this.metaInfo = metaInfo;
		this.qualityArtifactProfile = qualityArtifactProfile;
	}

	/** Returns the meta information of the quality report */
	public QualityArtifactMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** Returns the profile parameters of the quality report */
	public QualityArtifactProfile getQualityArtifactProfile() {
		return qualityArtifactProfile;
	}

}
