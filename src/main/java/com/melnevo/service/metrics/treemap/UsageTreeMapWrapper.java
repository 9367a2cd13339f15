package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Wrapper for the usage treemap, with additional meta-data. */
public class UsageTreeMapWrapper {

	@JsonProperty("treemap")
	private final MethodBasedTreeMapNode treemap;

	@JsonProperty("maximumCount")
	private final long maximumCount;

	/** How many percent of methods were unused during the period. */
	@JsonProperty("unusedPercentage")
	private final double unusedPercentage;

	public UsageTreeMapWrapper(MethodBasedTreeMapNode treemap, long maximumCount, double unusedPercentage) {
		this.treemap = treemap;
		this.maximumCount = maximumCount;
		this.unusedPercentage = unusedPercentage;
	}

	/** Manually serialize to a JSON string. */
	public String serializeToJson() {
		// Builds the JSON text by hand with the same keys as the JsonProperty annotations, so both
		// paths produce matching field names.
		StringBuilder result = new StringBuilder("{");
		MethodBasedTreeMapSerializationUtils.append(result, "maximumCount", maximumCount);
		MethodBasedTreeMapSerializationUtils.append(result, "unusedPercentage", unusedPercentage);
		MethodBasedTreeMapSerializationUtils.append(result, "treemap", treemap);
		// Each append leaves a trailing separator, so the last character is dropped before closing
		// the object; the treemap is appended last for that reason.
		result.deleteCharAt(result.length()-1);
		return result.append("}").toString();
	}
}
