package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * DTO to hold the information about a finding group like a summary row in a
 * finding overview.
 */
public class FindingsSummaryGroupInfo implements Serializable {

	/** Serialization Version ID. */
	private static final long serialVersionUID = 1L;

	/** Name of the group. */
	private final String groupName;

	/** Count of entities. */
	private final int count;

	/** Count of red entities. */
	private final int countRed;

	/** Constructor. */
	public FindingsSummaryGroupInfo(String group, int count, int countRED) {
		// The counts are stored as given, with no check that countRed is at most count or that
		// either is non-negative.
		this.groupName = group;
		this.count = count;
		this.countRed = countRED;
	}

	/** Returns the group. */
	public String getGroup() {
		return groupName;
	}

	/** Returns the count. */
	public int getCount() {
		return count;
	}

	/** Returns the countRED. */
	public int getCountRed() {
		return countRed;
	}

}
