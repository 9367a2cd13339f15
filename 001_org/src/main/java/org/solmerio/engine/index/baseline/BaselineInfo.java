package org.solmerio.engine.index.baseline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Value object for baseline information.
 */
@ExportToJavaScript
public class BaselineInfo implements Serializable, Comparable<BaselineInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The property name for the name property */
	private static final String NAME_PROPERTY = "name";

	/** The property name for the description property */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** The property name for the timestamp property */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** Name of this baseline. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** Description of this baseline. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The timestamp */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public BaselineInfo(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp) {
		// Jackson builds instances through this constructor, matching the property constants.
		// Renaming a constant changes the JSON format.
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
	}

	/** Returns the name of this baseline */
	public String getName() {
		return name;
	}

	/** Returns the description for this baseline */
	public String getDescription() {
		return description;
	}

	/** Returns the timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(BaselineInfo other) {
		// Orders by timestamp only, so two differently named baselines with the same timestamp
		// compare as 0.
		return Long.compare(timestamp, other.timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For example, a baseline named "release" at timestamp 1000 prints as "release@1000".
		return name + "@" + timestamp;
	}
}
