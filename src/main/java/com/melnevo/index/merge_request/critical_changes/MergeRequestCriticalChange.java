/*
 * Pairs one configured critical change badge entry with the locations that matched it. The record
 * is serializable, and its Jackson property names fix the field names in its JSON form.
 */
package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores all information about a critical change on a merge request
 */
@IndexValueClass
public record MergeRequestCriticalChange(@JsonProperty("criticalChangeBadgeConfigurationEntry")
										 CriticalChangeBadgesConfigurationEntry criticalChangeBadgeConfigurationEntry,
										 @JsonProperty("criticalChangeLocations")
										 List<MergeRequestCriticalChangeLocation> criticalChangeLocations) implements
		Serializable {

	/**
	 * Identifies the serialized form of this record; Java deserialization rejects stored instances
	 * whose version differs.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

}
