/*
 * Carries either a list of issue custom fields or an error message, serialized by Jackson as
 * "customFields" and "errorMessage". The error constructor sets an empty list, and the list
 * constructor sets an empty message.
 */
package com.melnevo.index.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * DTO for transferring information about the supported issue custom fields.
 */
public class IssueCustomFieldResult {

	@JsonProperty("customFields")
	private final List<IssueCustomField> customFields;

	@JsonProperty("errorMessage")
	private final String errorMessage;

	public IssueCustomFieldResult(String errorMessage) {
		this.customFields = Collections.emptyList();
		this.errorMessage = errorMessage;
	}

	public IssueCustomFieldResult(List<IssueCustomField> customFields) {
		this.customFields = customFields;
		this.errorMessage = "";
	}
}
