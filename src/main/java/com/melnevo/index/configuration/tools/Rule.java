/*
 * Holds one rule read from JSON through Jackson; each public field maps to the JSON property of
 * the same name, and severity and type may be missing.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** A single rule of a rule-based analysis tool. */
public class Rule {

	@JsonProperty("id")
	public String id;

	@JsonProperty("message")
	public String message;

	@JsonProperty("description")
	public String description;

	@JsonProperty("category")
	public String category;

	@JsonProperty("severity")
	public @Nullable String severity;

	@JsonProperty("type")
	public @Nullable String type;
}
