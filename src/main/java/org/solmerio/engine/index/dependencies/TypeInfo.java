package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * {@link TypeInfo} contains all necessary information about the types extracted
 * from a single file.
 */

public class TypeInfo implements Serializable {

	/** Generated UID. */
	private static final long serialVersionUID = 1L;

	/** A list of types contained in the file. */
	private final ArrayList<Type> types;

	/** The content hash of the file, which was used to extract the types. */
	private final String contentHash;

	/** Constructor. */
	public TypeInfo(Collection<Type> types, String contentHash) {
		// The types are copied into an ArrayList so the field stays serializable and later changes
		// to the caller's collection do not reach it.
		this.types = new ArrayList<>(types);
		this.contentHash = contentHash;
	}

	/** Returns the extracted type names. */
	public UnmodifiableList<String> getTypeNames() {
		// The names are mapped anew on every call; nothing is cached.
		return CollectionUtils.asUnmodifiable(TypeExtractorBase.getTypeNames(types));
	}

	/** Returns the types. */
	public List<Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}

	/** Returns the content hash. */
	public String getContentHash() {
		return contentHash;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getTypeNames().toString() + ":" + contentHash;
	}

	/**
	 * Creates a new type info from plain type names, with no additional
	 * information.
	 */
	public static TypeInfo createFromTypeNames(Collection<String> typeNames, String contentHash) {
		return new TypeInfo(TypeExtractorBase.toTypes(typeNames), contentHash);
	}

	/** Collects all type names contained in a list of {@link TypeInfo}s. */
	public static List<String> getTypeNames(Collection<TypeInfo> typeInfos) {
		// The result is flattened in the order of typeInfos. Duplicate names across files are
		// kept.
		return CollectionUtils.map(typeInfos, TypeInfo::getTypeNames).stream().flatMap(l -> l.stream())
				.collect(Collectors.toList());
	}
}
