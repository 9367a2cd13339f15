package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A rule (i.e. a kind of finding) that Melnevo checks, with the analysis group it belongs to. */
public class Rule {

	/** JSON property of {@link #name}. */
	private static final String NAME_PROPERTY = "name";

	/** JSON property of {@link #description}. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** JSON property of {@link #group}. */
	private static final String GROUP_PROPERTY = "group";

	/** The name of the rule. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The description of the rule (may be null). */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The name of the analysis group of the rule. */
	@JsonProperty(GROUP_PROPERTY)
	private final String group;

	/** Constructor. */
	@JsonCreator
	public Rule(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(GROUP_PROPERTY) String group) {
		this.name = name;
		this.description = description;
		this.group = group;
	}

	/** Returns the name of the rule. */
	public String getName() {
		return name;
	}

	/** Returns the description of the rule (may be null). */
	public String getDescription() {
		return description;
	}

	/** Returns the name of the analysis group of the rule. */
	public String getGroup() {
		return group;
	}
}
