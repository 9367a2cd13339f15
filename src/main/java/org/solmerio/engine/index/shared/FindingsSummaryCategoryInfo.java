package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A category summary for one category containing group summaries. */
public class FindingsSummaryCategoryInfo extends FindingsSummaryCountInfoBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** The property {@link #categoryName}. */
	private static final String CATEGORY_NAME_PROPERTY = "categoryName";
	/* @formatter:on */

	/** The category name. */
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	private final String categoryName;

	/** The group infos. */
	@JsonProperty("groupInfos")
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryCategoryInfo(@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName) {
		// count and countRed start at zero and grow only through addGroupInfo.
		this.categoryName = categoryName;
	}

	/** Returns {@link #categoryName}. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns {@link #groupInfos}. */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}

	/** Add a group info. */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		// Totals are added when the group is added, so later changes to the group's counts are not
		// reflected. Adding through getGroupInfos() skips the totals.
		count += groupInfo.getCount();
		countRed += groupInfo.getCountRed();

		groupInfos.add(groupInfo);
	}
}
