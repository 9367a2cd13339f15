package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Holds {@link User}s which were selected with a Connector ID from the Issue Tracker.
 *
 * Because there can be multiple users with the same ID in different Connectors, Melnevo needs to resolve IDs with
 * the Connector ID to be able to differentiate between them.
 */
@ExportToTypeScript
public record IssueUserResolution(@JsonProperty("resolvedAssignee") @Nullable User resolvedAssignee,
								  @JsonProperty("resolvedAuthor") @Nullable User resolvedAuthor) {
	/**
	 * Overridden only to attach the JSON name to the accessor; null means the assignee could not
	 * be resolved.
	 */
	@Override
	@JsonProperty("resolvedAssignee")
	public @Nullable User resolvedAssignee() {
		return resolvedAssignee;
	}

	/**
	 * Null means the author could not be resolved.
	 */
	@Override
	@JsonProperty("resolvedAuthor")
	public @Nullable User resolvedAuthor() {
		return resolvedAuthor;
	}
}
