package com.melnevo.index.architecture;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Finds the files of the elements of an architecture. In a type-based architecture the elements are
 * types, defined in the files the type index knows for them; in a file-based architecture each
 * element is the uniform path of its file.
 */
public interface ITypeToFileLookup {

	/** Returns the uniform paths of the files of the given element; empty if none is known. */
	List<String> getFilesForType(String type);

	/** Returns the uniform paths of all files that define types. */
	Collection<String> getAllFiles();

	/**
	 * Creates the lookup for the given architecture from the type index's map from type names to the
	 * files defining them.
	 */
	static ITypeToFileLookup create(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup) {
		boolean fileBased = architecture.isFileBased();
		return new ITypeToFileLookup() {

			/** {@inheritDoc} */
			@Override
			public List<String> getFilesForType(String type) {
				if (fileBased) {
					return Collections.singletonList(type);
				}
				List<String> files = typeToFilesLookup.getCollection(type);
				if (files == null) {
					return Collections.emptyList();
				}
				return Collections.unmodifiableList(files);
			}

			/** {@inheritDoc} */
			@Override
			public Collection<String> getAllFiles() {
				Set<String> files = new LinkedHashSet<>(typeToFilesLookup.getValues());
				return Collections.unmodifiableSet(files);
			}
		};
	}
}
