package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * DTO to hold the information about a finding category like a summary row in a
 * finding overview.
 */
public class FindingsSummaryCategoryInfo implements Serializable {

	/** Serialization version ID. */
	private static final long serialVersionUID = 1L;

	/** Name of the category. */
	private final String categoryName;

	/** Overall count of entities. */
	private int count = 0;

	/** Overall count of red entities. */
	private int countRed = 0;

	/** List of group infos of the findings. */
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/** Constructor. */
	public FindingsSummaryCategoryInfo(String categoryName) {
		this.categoryName = categoryName;
	}

	/** Returns the name. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the count. */
	public int getCount() {
		return count;
	}

	/** Returns the countRed. */
	public int getCountRed() {
		return countRed;
	}

	/** Returns the GroupInfos. */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		// This is the live list. Adding through it bypasses addGroupInfo and leaves count and
		// countRed unchanged.
		return groupInfos;
	}

	/** Adds the information from a group. */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		// Totals accumulate per call, so adding groups (5, 2) and (3, 1) gives count 8 and
		// countRed 3. Adding the same group twice counts it twice.
		count += groupInfo.getCount();
		countRed += groupInfo.getCountRed();
		groupInfos.add(groupInfo);
	}

}
