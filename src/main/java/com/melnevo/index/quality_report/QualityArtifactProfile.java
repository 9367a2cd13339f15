package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Various profile parameters of a quality artifact describing for instance the project and branch it is linked to, but
 * also baselines etc. Do not confuse this with a threshold profile, which is a separate concept used for calculating
 * the outcome of the report (result).
 */
@ExportToTypeScript
public class QualityArtifactProfile implements Serializable {
	/**
	 * Stored in the index via Java serialization together with the enclosing report.
	 */
	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";
	private static final String PROPERTY_TYPED_END = "endWithType";
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	/**
	 * Tells how a point in time is given: by revision, by named baseline or by plain timestamp.
	 */
	@ExportToTypeScript
	public enum EQualityArtifactBaselineType {
		REVISION,
		BASELINE,
		TIMESTAMP
	}

	/**
	 * Immutable start or end point of a report; which of timestamp and name matter depends on the
	 * type.
	 */
	@ExportToTypeScript
	public static class QualityArtifactPointInTime implements Serializable {
		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_TYPE = "type";
		private static final String PROPERTY_TIMESTAMP = "timestamp";
		private static final String PROPERTY_NAME = "name";

		@JsonProperty(PROPERTY_TYPE)
		private final EQualityArtifactBaselineType type;

		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;

		@JsonProperty(PROPERTY_NAME)
		private final @Nullable String name;

		/**
		 * Name may be null, for example when the type is a plain timestamp.
		 */
		@JsonCreator
		public QualityArtifactPointInTime(
				@JsonProperty(PROPERTY_TYPE) EQualityArtifactBaselineType type,
				@JsonProperty(PROPERTY_TIMESTAMP) long timestamp,
				@JsonProperty(PROPERTY_NAME) String name
		) {
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		public EQualityArtifactBaselineType getType() {
			return type;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public @Nullable String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			// Kept in step with equals so instances can serve as keys in hash collections.
			return Objects.hash(type, timestamp, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof QualityArtifactPointInTime other)) {
				return false;
			}
			return Objects.equals(type, other.type) &&
					Objects.equals(timestamp, other.timestamp) &&
					Objects.equals(name, other.name);
		}
	}

	/**
	 * Names the threshold profile used to compute the report outcome; not to be confused with this
	 * class itself.
	 */
	@JsonProperty(value = PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;
	/**
	 * Baseline or timestamp for this report or null in case any baseline or timestamp
	 * is acceptable (no baseline/timestamp selected).
	 */
	@JsonProperty(value = PROPERTY_TYPED_BASELINE)
	private final QualityArtifactPointInTime baselineWithType;
	/**
	 * End point in time for this report or null in case any
	 * end point is acceptable (no end selected).
	 */
	@JsonProperty(value = PROPERTY_TYPED_END)
	private final QualityArtifactPointInTime endWithType;
	/**
	 * Default project and branch that slides fall back to.
	 */
	@JsonProperty(value = PROPERTY_DEFAULT_SETTING)
	private final ProjectBranchPath defaultProjectSetting;

	/**
	 * Jackson constructor; the baseline and end may be null, meaning no point in time was
	 * selected.
	 */
	@JsonCreator
	public QualityArtifactProfile(
			@JsonProperty(value = PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName,
			@JsonProperty(value = PROPERTY_TYPED_BASELINE) QualityArtifactPointInTime baselineWithType,
			@JsonProperty(value = PROPERTY_TYPED_END) QualityArtifactPointInTime endWithType,
			@JsonProperty(value = PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultProjectSetting
	) {
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	/** Returns the threshold profile name */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/** Returns the baseline point in time */
	public QualityArtifactPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	/** Returns the end point in time */
	public QualityArtifactPointInTime getEndWithType() {
		return endWithType;
	}

	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	/**
	 * Includes every field, matching equals, so profiles that differ in any point in time are
	 * distinct.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof QualityArtifactProfile other)) {
			return false;
		}
		return Objects.equals(thresholdProfileName, other.thresholdProfileName) &&
				Objects.equals(baselineWithType, other.baselineWithType) &&
				Objects.equals(endWithType, other.endWithType) &&
				Objects.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

}
