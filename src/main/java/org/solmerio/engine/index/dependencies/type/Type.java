package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents a type or blueprint of a resource.
 */
public class Type implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Name of the type. */
	private final String name;

	/** Attributes of the type, may be null */
	private final List<AttributeDefinition> attributes;

	/** Types that this type inherits from, may be null */
	private final List<String> superTypes;

	/** Methods in this type, may be null */
	private final List<MethodSignature> methods;

	/**
	 * Creates a new type.
	 */
	public Type(String name) {
		// A name-only type has null lists, and the getters then return null rather than empty
		// lists.
		this.name = name;
		attributes = null;
		superTypes = null;
		methods = null;
	}

	/**
	 * Creates a new type.
	 */
	public Type(String name, List<AttributeDefinition> attributes, List<String> superTypes,
			List<MethodSignature> methods) {
		this.name = name;
		// The lists are copied, so later changes by the caller do not affect this type. Null
		// arguments throw NullPointerException.
		this.attributes = new ArrayList<>(attributes);
		this.superTypes = new ArrayList<>(superTypes);
		this.methods = new ArrayList<>(methods);
	}

	/** Returns the name of this type. */
	public String getName() {
		return name;
	}

	/** Returns the attributes of this type. */
	public List<AttributeDefinition> getAttributes() {
		if (this.attributes == null) {
			return null;
		}
		// Callers get an unmodifiable list and cannot change the type's state through it.
		return CollectionUtils.asUnmodifiable(attributes);
	}

	/** Returns the super types of this type. */
	public List<String> getSuperTypes() {
		if (this.superTypes == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(superTypes);
	}

	/** Returns the methods of this type */
	public List<MethodSignature> getMethods() {
		if (this.methods == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(methods);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Merges the given type into this one. The resulting object will contain the
	 * union of elements in both type objects. The two types must have the same name.
	 */
	public Type merge(Type type, boolean caseInsensitive) {

		boolean nameMatches;
		if (caseInsensitive) {
			nameMatches = name.equalsIgnoreCase(type.getName());
		} else {
			nameMatches = name.equals(type.getName());
		}
		// A name mismatch fails the assertion instead of producing a merged type.
		CCSMAssert.isTrue(nameMatches,
				"Names of types do not match: " + name + " vs. " + type.getName());

		// Union through a set drops duplicates and does not keep the original order.
		List<AttributeDefinition> mergedAttributes = new ArrayList<>(
				CollectionUtils.unionSet(attributes, type.getAttributes()));
		List<String> mergedSuperTypes = new ArrayList<>(
				CollectionUtils.unionSet(superTypes, type.getSuperTypes()));
		List<MethodSignature> mergedMethods = new ArrayList<>(
				CollectionUtils.unionSet(methods, type.getMethods()));

		// The result keeps this type's name, even when a case-insensitive match differs in case.
		// Its lists are never null.
		return new Type(name, mergedAttributes, mergedSuperTypes, mergedMethods);
	}

	public Optional<AttributeDefinition> getAttributeByName(String name) {
		if (attributes == null) {
			return Optional.empty();
		}
		for (AttributeDefinition attribute : attributes) {
			// The match is case-sensitive and returns the first attribute with that name.
			if (attribute.name.equals(name)) {
				return Optional.of(attribute);
			}
		}
		return Optional.empty();
	}

}
