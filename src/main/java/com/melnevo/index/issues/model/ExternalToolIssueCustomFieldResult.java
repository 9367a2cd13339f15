package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The result of a request for the custom fields of an external issue tracker.
 */
@ExportToTypeScript
public class ExternalToolIssueCustomFieldResult extends ExternalToolIssueFieldResultBase {

	@JsonProperty("customFields")
	private final List<ExternalToolIssueCustomField> customFields;

	/**
	 * The constructor called, when request for custom fields failed.
	 */
	@JsonCreator
	public ExternalToolIssueCustomFieldResult(@JsonProperty("errorMessage") String errorMessage) {
		super(errorMessage);
		// A failed request carries no fields, so callers always get an empty list rather than
		// null.
		this.customFields = Collections.emptyList();
	}

	/**
	 * The constructor called, when request were successful.
	 */
	public ExternalToolIssueCustomFieldResult(List<ExternalToolIssueCustomField> customFields) {
		// An empty error message marks the result as successful.
		super("");
		this.customFields = customFields;
	}

	/**
	 * Returns all custom fields for an external issue tracker.
	 */
	public List<ExternalToolIssueCustomField> getCustomFields() {
		// Returns a copy, so callers can modify the list without touching this result or failing
		// on the immutable empty list.
		return new ArrayList<>(customFields);
	}
}
