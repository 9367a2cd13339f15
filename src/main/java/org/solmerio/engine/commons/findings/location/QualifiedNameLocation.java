package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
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

	/**
	 * The names of the signals transported by a dependency between model blocks at this location;
	 * empty for other locations.
	 */
	@JsonProperty("signalNames")
	private ArrayList<String> signalNames = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty(QUALIFIED_NAME_PROPERTY) String qualifiedName,
			@JsonProperty(LOCATION_PROPERTY) String location,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Constructor for the location of a dependency between model blocks that transports the given signals. */
	public QualifiedNameLocation(String qualifiedName, String location, String uniformPath, List<String> signalNames) {
		this(qualifiedName, location, uniformPath);
		this.signalNames.addAll(signalNames);
	}

	/** Returns the names of the signals transported by a dependency at this location (may be empty). */
	public List<String> getSignalNames() {
		if (signalNames == null) {
			// read from a serialized form without signal names
			return new ArrayList<>();
		}
		return signalNames;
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
