/*
 * Holds one role that link types allow: its id, display name and whether it applies in both
 * directions. Jackson builds instances through the annotated constructor, and the three fields are
 * final, so a role does not change after creation.
 */
package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * POJO that represents a role that is allowed on link types
 */
@ExportToTypeScript
public class ExternalToolLinkRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final String id;

	@JsonProperty("name")
	private final String name;

	@JsonProperty("bidirectional")
	private final boolean bidirectional;

	@JsonCreator
	public ExternalToolLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("bidirectional") boolean bidirectional) {
		this.id = id;
		this.name = name;
		this.bidirectional = bidirectional;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isBidirectional() {
		return bidirectional;
	}
}
