package org.solmerio.engine.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Class to model the request body for create new, modify and remove blacklist elements based on
 * the finding id.
 */
@ExportToTypeScript
public class FindingBlacklistRequestBody {

	/**
	 * Name of the blacklist info property name, need for json (de-)serialization.
	 */
	private static final String BLACKLIST_INFO_PROPERTY_NAME = "blacklistInfo";

	/**
	 * Name of the finding id list property name, need for json (de-)serialization.
	 */
	private static final String FINDING_ID_LIST_PROPERTY_NAME = "findingIds";

	/** Internal value for blacklist info. */
	@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME)
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	/** Internal value for finding id list. */
	@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME)
	private List<String> findingIds;

	/** Constructor for, especially external, creation of the request body object. */
	@JsonCreator
	public FindingBlacklistRequestBody(@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME) FindingBlacklistInfo blacklistInfo,
			@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME) List<String> findingIds) {
		// The list is stored as given, without a copy. When the JSON omits a property, Jackson
		// passes null for it.
		this.blacklistInfo = blacklistInfo;
		this.findingIds = findingIds;
	}

	/** Getter for {@link #blacklistInfo}. */
	public @Nullable FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}

	/** Getter for {@link #findingIds}. */
	public List<String> getFindingIds() {
		// May return null when the request carried no finding IDs, and changes through the
		// returned list reach this object.
		return findingIds;
	}

}
