package com.melnevo.index.notifications.findings;

/** The events of a commit a findings notification rule can be triggered by. */
public enum EFindingsNotificationTrigger {

	/** The commit added findings. */
	ADDED_FINDINGS("added findings", "New findings were added"),

	/** The commit changed code that contains findings. */
	FINDINGS_IN_CHANGED_CODE("findings in changed code", "Code with findings was changed"),

	/** The commit caused commit alerts. */
	COMMIT_ALERTS("commit alerts", "Commit alerts were raised");

	/** Short description, used in a sentence such as "All added findings: ". */
	private final String shortDescription;

	/** Long description, stating the condition that was met. */
	private final String longDescription;

	/** Constructor. */
	EFindingsNotificationTrigger(String shortDescription, String longDescription) {
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}

	/** Returns the short description, e.g. "added findings". */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the long description of the condition that was met. */
	public String getLongDescription() {
		return longDescription;
	}
}
