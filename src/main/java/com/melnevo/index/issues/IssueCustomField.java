package com.melnevo.index.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO describing a custom field an issue tracker offers: its ID in the tracker, its name and whether its content is a
 * user name.
 */
public class IssueCustomField {

	/** The ID of the field in the issue tracker. */
	@JsonProperty("id")
	private final String id;

	/** The name of the field. */
	@JsonProperty("name")
	private final String name;

	/** Whether the content of the field is a user name. */
	@JsonProperty("isUser")
	private final boolean isUser;

	/** Constructor. */
	public IssueCustomField(String id, String name, boolean isUser) {
		this.id = id;
		this.name = name;
		this.isUser = isUser;
	}
}
