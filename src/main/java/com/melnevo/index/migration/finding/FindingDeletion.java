package com.melnevo.index.migration.finding;

/**
 * Removes a finding from an analysis group of an analysis profile (findings are stored like options, with the
 * finding name as key).
 */
public class FindingDeletion extends OptionDeletion {

	/** Constructor. */
	public FindingDeletion(String findingName, String groupName) {
		super(findingName, groupName);
	}
}
