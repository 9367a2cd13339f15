package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ICounterSetMetricValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Collection of ABAP language versions, each identified by a one-character id.
 */
@ExportToTypeScript
@IndexValueClass
public enum EAbapLanguageVersion implements ICounterSetMetricValue {

	/** Returned when the actual language version cannot be determined. Counts as fallback for null. */
	UNKNOWN('~', "Unknown"),

	/** Obsolete ABAP language version. */
	OBSOLETE_ABAP(' ', "Obsolete"),

	/** Standard ABAP. */
	STANDARD_ABAP('X', "Standard"),

	/** ABAP for key users. */
	ABAP_FOR_KEY_USERS('2', "Key Users"),

	/** Static ABAP with restricted object use. */
	STATIC_ABAP_WITH_RESTRICTED_OBJECT_USE('3', "Static ABAP (Restricted)"),

	/** Standard ABAP with restricted object use. */
	STANDARD_ABAP_WITH_RESTRICTED_OBJECT_USE('4', "Standard ABAP (Restricted)"),

	/** ABAP for cloud development. */
	ABAP_FOR_CLOUD_DEVELOPMENT('5', "Cloud");

	/** One-character identifier of the language version. */
	@JsonProperty
	private final char versionId;

	/** The human-readable name displayed in the UI. */
	@JsonProperty
	private final String humanReadableName;

	/** Language version which has the representation {@link #versionId} */
	EAbapLanguageVersion(char versionId, String humanReadableName) {
		this.versionId = versionId;
		this.humanReadableName = humanReadableName;
	}

	/** Returns the {@link EAbapLanguageVersion} which has the given id. */
	public static EAbapLanguageVersion getLanguageVersionFromId(char versionId) {
		// Linear scan in declaration order; the first matching id wins, so ids must stay unique
		// across constants.
		for (EAbapLanguageVersion languageVersion : EAbapLanguageVersion.values()) {
			if (languageVersion.versionId == versionId) {
				return languageVersion;
			}
		}
		// Any unlisted id, e.g. 'Z', maps to UNKNOWN instead of failing.
		return UNKNOWN;
	}

	/** Returns the versionId of the language version. */
	public char getVersionId() {
		return versionId;
	}

	/** Converts the {@link EAbapLanguageVersion} into a {@link CounterSet}. */
	public static CounterSet<EAbapLanguageVersion> toMetric(EAbapLanguageVersion langVersion) {
		// Null and UNKNOWN collapse into the same bucket, so files without a version and files
		// with an unmatched id are counted together.
		if (langVersion == null || langVersion == UNKNOWN) {
			return new CounterSet<>(UNKNOWN, 1);
		} else {
			return new CounterSet<>(langVersion, 1);
		}
	}

	@Override
	public String toUiMetricValueName() {
		return humanReadableName;
	}

	/**
	 * Built once from values() in declaration order, so adding or reordering constants changes
	 * this list and the UI ordering with it.
	 */
	private static final List<String> UI_METRIC_VALUE_NAMES = Arrays.stream(EAbapLanguageVersion.values()).map(
			EAbapLanguageVersion::toUiMetricValueName).toList();

	@Override
	public Collection<String> allUiMetricValueNames() {
		return UI_METRIC_VALUE_NAMES;
	}
}
