package org.solmerio.engine.index.baseline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Baseline info. Baselines provide a way to compare the current state of a project with a reference state from an earlier
 * point in time. A baseline consists of a name, the timestamp, the corresponding base revision used and a description.
 */
@IndexValueClass(containedInBackup = true)
public class BaselineInfo implements Serializable, Comparable<BaselineInfo> {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Field name for serialization. */
	private static final String NAME_PROPERTY = "name";
	/** Field name for serialization. */
	private static final String DESCRIPTION_PROPERTY = "description";
	/** Field name for serialization. */
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	/** Field name for serialization. */
	private static final String BASELINEREVISION_PROPERTY = "baselineRevision";

	/** The name of the baseline. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The description of this baseline. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The timestamp of the baseline. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/**
	 * This id identifies the base commit for computing the baseline version of the project. May be <code>null</code> if
	 * no revision information was specified.
	 */
	@JsonProperty(BASELINEREVISION_PROPERTY)
	private final @Nullable String baselineRevision;

	/** Constructor. */
	@JsonCreator
	public BaselineInfo(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
			@JsonProperty(BASELINEREVISION_PROPERTY) String baselineRevision) {
		// No argument is checked, so name, description and baselineRevision may all be null,
		// including when Jackson finds the properties absent.
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
		this.baselineRevision = baselineRevision;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the baseline revision. May be <code>null</code> if no revision information was specified.
	 */
	public String getBaselineRevision() {
		// Callers must handle null here even though the return type carries no annotation; the
		// field is declared nullable.
		return baselineRevision;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(BaselineInfo other) {
		// Orders baselines by timestamp only, oldest first; two baselines with the same timestamp
		// but different names compare as 0, so this ordering is not consistent with equals, and a
		// sorted set keyed on it would keep only one of them.
		return Long.compare(this.timestamp, other.timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Produces name@timestamp, e.g. a baseline named "v1" at 1000 prints "v1@1000"; a null
		// name prints as "null@1000".
		return name + "@" + timestamp;
	}
}
