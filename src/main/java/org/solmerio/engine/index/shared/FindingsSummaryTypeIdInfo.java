package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** TypeId summary information, or, in other words, a row of a cell of the detailed index. */
public class FindingsSummaryTypeIdInfo extends FindingsSummaryCountInfoBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/* @formatter:off */
	/** The property {@link #name}. */
	private static final String NAME_PROPERTY = "name";
	/** The property {@link #typeIdName}. */
	private static final String TYPE_ID_NAME_PROPERTY = "typeIdName";
	/** The property {@link #count}. */
	private static final String COUNT_PROPERTY = "count";
	/** The property {@link #countRed}. */
	private static final String COUNT_RED_PROPERTY = "countRed";
	/* @formatter:on */

	/** The type id name. */
	@JsonProperty(TYPE_ID_NAME_PROPERTY)
	private final String typeIdName;

	/** The name. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryTypeIdInfo(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(TYPE_ID_NAME_PROPERTY) String typeIdName,
			@JsonProperty(COUNT_PROPERTY) int count, @JsonProperty(COUNT_RED_PROPERTY) int countRed) {
		// name and typeIdName are separate properties; getTypeId returns typeIdName, not name.
		// Counts are taken as given.
		this.name = name;
		this.typeIdName = typeIdName;
		this.count = count;
		this.countRed = countRed;
	}

	/** Returns {@link #typeIdName}. */
	public String getTypeId() {
		// Returns typeIdName. The name field has no getter and is only serialized.
		return typeIdName;
	}
}
