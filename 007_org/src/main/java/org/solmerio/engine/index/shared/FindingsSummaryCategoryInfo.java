package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Container for statistics about findings related to a findings category.
 */
@ExportToJavaScript
public class FindingsSummaryCategoryInfo extends FindingsSummaryInfoBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotation and the creator parameter so that serialization and
	 * deserialization use the same key.
	 */
	private static final String CATEGORY_NAME_PROPERTY = "categoryName";

	/** Name of the category */
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	private final String categoryName;

	/** Statistics about findings groups associated with this findings category */
	@JsonProperty("groupInfos")
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/** Constructor, also used for deserialization. **/
	@JsonCreator
	public FindingsSummaryCategoryInfo(@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName) {
		this.categoryName = categoryName;
	}

	/** Returns the name of the category */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns statistics about the findings groups of this category */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}

	/**
	 * Adds statistics by amending the counters.
	 */
	public void addGroupInfo(FindingsSummaryGroupInfo findingsSummaryGroupInfo) {
		// The category totals accumulate with each call, so adding the same group twice counts it
		// twice.
		count += findingsSummaryGroupInfo.getCount();
		countRed += findingsSummaryGroupInfo.getCountRed();
		// Group infos are only appended, and the list returned by getGroupInfos is this same list,
		// so adding to it directly skips the counter update.
		groupInfos.add(findingsSummaryGroupInfo);
	}
}
