package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The location of a finding that refers to a part of an element by a qualified
 * name (e.g. a block in a model) rather than by a text region.
 */
public class QualifiedNameLocation extends ElementLocation {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #qualifiedName}. */
	private static final String QUALIFIED_NAME_PROPERTY = "qualifiedName";

	/** The qualified name of the part of the element. */
	@JsonProperty(QUALIFIED_NAME_PROPERTY)
	private final String qualifiedName;

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty(QUALIFIED_NAME_PROPERTY) String qualifiedName,
			@JsonProperty(LOCATION_PROPERTY) String location,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Returns the qualified name of the part of the element. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Returns the location followed by the qualified name, e.g. {@code model.mdl:Sub/Gain}. */
	@Override
	public String toLocationString() {
		return getLocation() + ":" + qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(qualifiedName, ((QualifiedNameLocation) obj).qualifiedName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(qualifiedName);
	}
}
