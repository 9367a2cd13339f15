package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Supported issue trackers.
 */
@ExportToJavaScript
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {

	/** JIRA */
	JIRA("Jira", "images/connectors/jira.svg", "https://www.atlassian.com/en/software/jira",
			"Loads issues from the Jira tracker."),

	/** TFS work item tracker */
	TFS("TFS Work Item Tracker", "images/connectors/tfs.png",
			"http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx",
			"Loads work items from TFS."),

	/** GITHUB */
	GITHUB("Github", "images/connectors/github.svg", "https://github.com",
			"Loads issues from a Github repository."),

	/** IBM RTC/Jazz tracker */
	RTC("IBM RTC/Jazz", "images/connectors/jazz.png", "http://www.jazz.net/",
			"Loads issues from an IBM RTC/Jazz server."),

	/** Issues from commit messages. */
	COMMIT_MESSAGE("Commit Message Issues", "images/melnevo-logo-without-text.svg",
			"http://www.melnevo.com", "Extracts issues from the commit messages.", false);

	/** The readable name */
	private final String readableName;

	/** The logo URL */
	private final String logoUrl;

	/** The URL of the connector's website. */
	private final String websiteUrl;

	/** The description. */
	private final String description;

	/** Whether this connector uses account credentials. */
	private final boolean isAccountBased;

	/** Constructor */
	EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description,
			boolean isAccountBased) {
		// This duplicates the assignments of the four-argument constructor, so any new field must
		// be set in both.
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.isAccountBased = isAccountBased;
	}

	/** Constructor. Uses account credentials. */
	EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description) {
		// This constructor always sets isAccountBased to true. COMMIT_MESSAGE is the only constant
		// that uses the five-argument form, and it passes false.
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.isAccountBased = true;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAccountBased() {
		// False only for COMMIT_MESSAGE. Every other tracker relies on account credentials.
		return isAccountBased;
	}
}
