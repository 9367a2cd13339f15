package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * The location of a finding that refers to a whole element (e.g. a file). Base
 * class of the more precise locations.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ElementLocation.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = ElementLocation.class, name = "element"),
		@JsonSubTypes.Type(value = TextRegionLocation.class, name = "text-region"),
		@JsonSubTypes.Type(value = QualifiedNameLocation.class, name = "qualified-name") })
public class ElementLocation implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #location}. */
	protected static final String LOCATION_PROPERTY = "location";

	/** JSON property of {@link #uniformPath}. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/**
	 * The location as shown to the user, e.g. the path of the file in the
	 * analyzed system.
	 */
	@JsonProperty(LOCATION_PROPERTY)
	private final String location;

	/** The uniform path of the element. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Constructor. */
	@JsonCreator
	public ElementLocation(@JsonProperty(LOCATION_PROPERTY) String location,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Returns the location as shown to the user. */
	public String getLocation() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns a string describing the location for the user. For an element this
	 * is its location; subclasses add the part of the element.
	 */
	public String toLocationString() {
		return location;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toLocationString();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ElementLocation other = (ElementLocation) obj;
		return Objects.equals(location, other.location) && Objects.equals(uniformPath, other.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(location, uniformPath);
	}
}
