package com.melnevo.index.migration.finding;

/** Identifies a finding in an analysis profile by its name and the name of its analysis group. */
public class FindingMigrationDescription {

	/** The name of the finding. */
	private final String findingName;

	/** The name of the analysis group of the finding. */
	private final String groupName;

	/** Constructor. */
	public FindingMigrationDescription(String findingName, String groupName) {
		this.findingName = findingName;
		this.groupName = groupName;
	}

	/** Returns the name of the finding. */
	public String getFindingName() {
		return findingName;
	}

	/** Returns the name of the analysis group of the finding. */
	public String getGroupName() {
		return groupName;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return findingName + " (" + groupName + ")";
	}
}
