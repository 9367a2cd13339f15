package com.melnevo.index.blacklisting;

/** Defines how the state of a finding changed due to a commit associated with the finding blacklist staging index. */
public enum EFindingBlacklistUpdateType {

	/** A finding has not been blacklisted before and is now blacklisted. */
	ADD("Finding blacklisted"),

	/** A finding was removed from the blacklist. */
	REMOVE("Finding un-blacklisted");

	/** The description */
	private final String message;

	/** Constructor */
	EFindingBlacklistUpdateType(String message) {
		this.message = message;
	}

	/** @return message text */
	public String getMessage() {
		return message;
	}

	/** Returns the type message given a count is provided for proper pluralization */
	public String getMessage(int findingsCount) {
		// Counts of 0 and 1 keep the singular text; e.g. 3 with ADD gives "Findings blacklisted".
		if (findingsCount > 1) {
			return message.replace("Finding", "Findings");
		}
		return message;
	}
}
