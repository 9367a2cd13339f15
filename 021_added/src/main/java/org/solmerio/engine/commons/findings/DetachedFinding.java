package org.solmerio.engine.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A finding that is detached from the analysis that produced it: it holds only
 * plain data (group, category, message and location), so it can be stored and
 * transferred.
 */
public class DetachedFinding implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #groupName}. */
	private static final String GROUP_NAME_PROPERTY = "groupName";

	/** JSON property of {@link #categoryName}. */
	private static final String CATEGORY_NAME_PROPERTY = "categoryName";

	/** JSON property of {@link #message}. */
	private static final String MESSAGE_PROPERTY = "message";

	/** JSON property of {@link #location}. */
	private static final String LOCATION_PROPERTY = "location";

	/** The name of the finding group (the kind of finding). */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private final String groupName;

	/** The name of the category the group belongs to. */
	@JsonProperty(CATEGORY_NAME_PROPERTY)
	private final String categoryName;

	/** The message describing the finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The location of the finding. */
	@JsonProperty(LOCATION_PROPERTY)
	private final ElementLocation location;

	/** Constructor. */
	@JsonCreator
	public DetachedFinding(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Copy constructor. The location is shared, as it is immutable. */
	public DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location);
	}

	/** Returns the name of the finding group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns the location as string for the user (see {@link ElementLocation#toLocationString()}). */
	public String getLocationString() {
		return location.toLocationString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return categoryName + "/" + groupName + ": " + message + " @ " + getLocationString();
	}
}
