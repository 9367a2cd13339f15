/*
 * Holds a JSON request body that pairs optional blacklist info with a list of finding ids. Jackson
 * builds it through the annotated constructor, binding each argument by the same name constants
 * the fields use.
 */
package org.solmerio.engine.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

public class FindingBlacklistRequestBody {
	private static final String BLACKLIST_INFO_PROPERTY_NAME = "blacklistInfo";
	private static final String FINDING_ID_LIST_PROPERTY_NAME = "findingIds";

	/**
	 * Jackson passes null when the request has no "blacklistInfo" property, so callers of
	 * getBlacklistInfo must handle null.
	 */
	@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME)
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME)
	private List<String> findingIds;

	@JsonCreator
	public FindingBlacklistRequestBody(
			@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME) FindingBlacklistInfo blacklistInfo,
			@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME) List<String> findingIds) {
		this.blacklistInfo = blacklistInfo;
		this.findingIds = findingIds;
	}

	public @Nullable FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}

	public List<String> getFindingIds() {
		return findingIds;
	}
}
