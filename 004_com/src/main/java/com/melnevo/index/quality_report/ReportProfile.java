/*
 * Describes which data a quality report covers: a threshold profile name, a baseline and an end
 * point in time, and a default project/branch path. All four values are set once through the JSON
 * creator and all take part in equals and hashCode. The nested types define the kinds of baseline,
 * how something relates to the baseline, and the point-in-time record itself.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class ReportProfile implements Serializable {

	/**
	 * Each key is used both on a field and on the matching creator parameter, so writing and
	 * reading JSON agree on names such as "baselineWithType".
	 */
	private static final String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";
	private static final String PROPERTY_TYPED_END = "endWithType";
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	@JsonProperty(PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;
	@JsonProperty(PROPERTY_TYPED_BASELINE)
	private final ReportPointInTime baselineWithType;
	@JsonProperty(PROPERTY_TYPED_END)
	private final ReportPointInTime endWithType;
	@JsonProperty(PROPERTY_DEFAULT_SETTING)
	private final ProjectBranchPath defaultProjectSetting;

	@JsonCreator
	public ReportProfile(
			@JsonProperty(PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName,
			@JsonProperty(PROPERTY_TYPED_BASELINE) ReportPointInTime baselineWithType,
			@JsonProperty(PROPERTY_TYPED_END) ReportPointInTime endWithType,
			@JsonProperty(PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultProjectSetting
	) {
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	public ReportPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	public ReportPointInTime getEndWithType() {
		return endWithType;
	}

	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	@Override
	public int hashCode() {
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	/**
	 * Value equality over all four fields, matching the hash; the instanceof check lets a subclass
	 * compare equal by value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ReportProfile)) {
			return false;
		}

		ReportProfile other = (ReportProfile) obj;

		return Objects.equals(thresholdProfileName, other.thresholdProfileName) && Objects
				.equals(baselineWithType, other.baselineWithType) && Objects
				.equals(endWithType, other.endWithType) && Objects
				.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

	@ExportToJavaScript
	public enum EReportBaselineType {
		COMMIT,
		NAMED_BASELINE,
		TIMESTAMP
	}

	@ExportToJavaScript
	public enum EBaselineRelation {
		BEFORE("Before baseline"), AFTER("After baseline"), BOTH("Both");

		private final String readableName;

		EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		@JsonValue
		public String getReadableName() {
			return readableName;
		}
	}

	/**
	 * Represents a single report baseline or end. Summarizes type and required information.
	 */
	@ExportToJavaScript
	public static class ReportPointInTime implements Serializable {

		private static final String PROPERTY_TYPE = "type";
		private static final String PROPERTY_TIMESTAMP = "timestamp";
		private static final String PROPERTY_NAME = "name";

		@JsonProperty(PROPERTY_TYPE)
		private final EReportBaselineType type;
		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;
		@JsonProperty(PROPERTY_NAME)
		@Nullable
		private final String name;

		/**
		 * All three values are kept whatever the type; nothing here checks which of them a given
		 * EReportBaselineType needs.
		 */
		@JsonCreator
		public ReportPointInTime(
				@JsonProperty(PROPERTY_TYPE) EReportBaselineType type,
				@JsonProperty(PROPERTY_TIMESTAMP) long timestamp,
				@JsonProperty(PROPERTY_NAME) String name
		) {
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		public EReportBaselineType getType() {
			return type;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Nullable
		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, timestamp, name);
		}

		/**
		 * Compares the same three fields the hash uses; a null name equals only another null name.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof ReportPointInTime)) {
				return false;
			}

			ReportPointInTime other = (ReportPointInTime) obj;

			return Objects.equals(type, other.type) && Objects.equals(timestamp, other.timestamp) && Objects
					.equals(name, other.name);
		}
	}
}
