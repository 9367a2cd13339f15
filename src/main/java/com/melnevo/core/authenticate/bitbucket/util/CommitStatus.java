package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A build status of a commit as Bitbucket (Cloud and Server) shows it next to the commit and its pull requests. It is
 * sent as JSON to the build status endpoints.
 */
public class CommitStatus {

	/** State of a successful build. */
	public static final String STATE_SUCCESSFUL = "SUCCESSFUL";

	/** State of a failed build. */
	public static final String STATE_FAILED = "FAILED";

	/** The state: SUCCESSFUL, FAILED or INPROGRESS. */
	@JsonProperty("state")
	private final String state;

	/** The key identifying the status among the statuses of the commit. */
	@JsonProperty("key")
	private final String key;

	/** The name shown for the status. */
	@JsonProperty("name")
	private final String name;

	/** The link to the details of the status. */
	@JsonProperty("url")
	private final String url;

	/** The description of the status. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	public CommitStatus(String state, String key, String name, String url, String description) {
		this.state = state;
		this.key = key;
		this.name = name;
		this.url = url;
		this.description = description;
	}

	/** Returns the state. */
	public String getState() {
		return state;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
}
