package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Profile with the threshold config/dataset of the report.
 */
@ExportToJavaScript
public class ReportProfile implements Serializable {

	/** Serial version UID for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property name of the {@link #thresholdProfileName} property. */
	private static final String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";

	/** JSON property name of the {@link #baselineWithType} property. */
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";

	/** JSON property name of the {@link #endWithType} property. */
	private static final String PROPERTY_TYPED_END = "endWithType";

	/** JSON property name of the {@link #defaultProjectSetting} property. */
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	/**
	 * Type of code baseline to annotate the respective
	 * {@link ReportPointInTime#name}.
	 */
	@ExportToJavaScript
	public enum EReportBaselineType {

		/** Code version given by a revision. */
		REVISION,

		/** Code version given by a baseline. */
		BASELINE,

		/** Code version given by a timestamp. */
		TIMESTAMP

	}

	/** The profile used as threshold profile for this report. */
	@JsonProperty(PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;

	/** The baseline code version of this report. */
	@JsonProperty(PROPERTY_TYPED_BASELINE)
	private final ReportPointInTime baselineWithType;

	/** The latest code version of this report. */
	@JsonProperty(PROPERTY_TYPED_END)
	private final ReportPointInTime endWithType;
	
	/** The default Melnevo project name and branch path set on creation. */
	@JsonProperty(PROPERTY_DEFAULT_SETTING)
	private final ProjectBranchPath defaultProjectSetting;
	
	/**
	 * @param thresholdProfileName the profile used as threshold profile for this report
	 * @param baselineWithType the baseline code version of this report
	 * @param endWithType the latest code version of this report
	 * @param defaultProjectSetting the default Melnevo project name and branch path set on creation
	 */
	@JsonCreator
	public ReportProfile(
			@JsonProperty(PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName, 
			@JsonProperty(PROPERTY_TYPED_BASELINE) ReportPointInTime baselineWithType,
			@JsonProperty(PROPERTY_TYPED_END) ReportPointInTime endWithType,
			@JsonProperty(PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultProjectSetting) {
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	/** @return the profile used as threshold profile for this report */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/** @return the baseline code version of this report. */
	public ReportPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	/** @return the latest code version of this report. */
	public ReportPointInTime getEndWithType() {
		return endWithType;
	}
	
	/** @return the default Melnevo project name and branch path set on creation */
	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				thresholdProfileName, 
				baselineWithType,
				endWithType, 
				defaultProjectSetting);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ReportProfile)) {
			return false;
		}

		ReportProfile other = (ReportProfile) obj;

		return Objects.equals(thresholdProfileName, other.thresholdProfileName)
				&& Objects.equals(baselineWithType, other.baselineWithType)
				&& Objects.equals(endWithType, other.endWithType)
				&& Objects.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

	/**
	 * Contains information about code versions.
	 */
	@ExportToJavaScript
	public static class ReportPointInTime implements Serializable {

		/** JSON property name of the type. */
		private static final String PROPERTY_TYPE = "type";

		/** JSON property name of the timestamp. */
		private static final String PROPERTY_TIMESTAMP = "timestamp";

		/** JSON property name of the name. */
		private static final String PROPERTY_NAME = "name";

		/** The type of the code version. */
		@JsonProperty(PROPERTY_TYPE)
		private final EReportBaselineType type;

		/** The timestamp of the code version. */
		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;

		/** The name of the code baseline. */
		@JsonProperty(PROPERTY_NAME)
		@Nullable
		private final String name;

		/**
		 * @param type The type of the code version.
		 * @param timestamp The timestamp of the code version.
		 * @param name The name of the code baseline.
		 */
		@JsonCreator
		public ReportPointInTime(
				@JsonProperty(PROPERTY_TYPE) EReportBaselineType type, 
				@JsonProperty(PROPERTY_TIMESTAMP) long timestamp,
				@JsonProperty(PROPERTY_NAME) String name) {
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		/** @return The type of the code version. */
		public EReportBaselineType getType() {
			return type;
		}

		/** @return timestamp of the code version. */
		public long getTimestamp() {
			return timestamp;
		}
		
		/** @return The name of the code baseline. */
		public @Nullable String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, timestamp, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof ReportPointInTime)) {
				return false;
			}

			ReportPointInTime other = (ReportPointInTime) obj;

			return Objects.equals(type, other.type) 
					&& Objects.equals(timestamp, other.timestamp)
					&& Objects.equals(name, other.name);	
		}

	}

}
