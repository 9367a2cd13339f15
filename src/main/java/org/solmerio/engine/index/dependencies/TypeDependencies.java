package org.solmerio.engine.index.dependencies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents an entry of an index that maps types to their dependencies.
 * Instances of this class are meant to be serialized to index-providers. Any
 * data added here will be persisted. This means that objects of this type
 * should be kept as lightweight as possible.
 * 
 * Instances of this class are immutable.
 */
public class TypeDependencies implements Serializable {

	/** Version ID for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the type */
	@JsonProperty("type")
	private final String type;

	/**
	 * The dependencies for a given type.
	 * 
	 * The structure of this member is Mapping<TypeName, List<ElementLocation>>.
	 * It is important that this is stored in a format that's both serializable
	 * and immutable.
	 */
	@JsonProperty("dependencies")
	private final Map<String, List<ElementLocation>> dependencies;

	/** Constructor. */
	public TypeDependencies(String type, ListMap<String, ElementLocation> dependencies) {
		// The type name must be non-null and non-empty, and the dependency map must not be null;
		// an empty dependency map is accepted.
		CCSMAssert.isFalse(StringUtils.isEmpty(type), "type must not be empty");
		CCSMAssert.isNotNull(dependencies);

		this.type = type;
		// The ListMap is copied into a plain HashMap field so the persisted form is a standard
		// serializable map. Each key's location list is stored as getCollection returns it.
		this.dependencies = new HashMap<>();

		for (String dependency : dependencies.getKeys()) {
			this.dependencies.put(dependency, dependencies.getCollection(dependency));
		}
	}

	/**
	 * @return The name of the type for the TypeDependencies
	 */
	public String getType() {
		return type;
	}

	/** Returns the dependencies of the type. */
	public UnmodifiableSet<String> getDependencies() {
		// Only dependency names are exposed here; use getDependencyLocations for the locations.
		return CollectionUtils.asUnmodifiable(dependencies.keySet());
	}

	/** Returns a collection of dependency locations, keyed by the dependencies. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		// return a defensive copy of the locations
		return new HashMap<>(dependencies);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " -> " + dependencies;
	}
}
