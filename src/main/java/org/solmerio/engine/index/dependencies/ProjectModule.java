package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Simple class to store information about Maven project modules or similar
 * concepts.
 * 
 */
public class ProjectModule implements Serializable, Comparable<ProjectModule> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The unique identifier for this module. */
	private final String name;

	/** The source Files belonging to this module. */
	private final Set<String> sourceFiles = new HashSet<String>();

	/**
	 * The references of other modules (uniform names) to this module. Any file
	 * which is referenced by these modules can access all files of this module
	 * directly.
	 */
	private final Set<String> moduleReferences = new HashSet<String>();

	/** Constructor. */
	public ProjectModule(String name, Collection<String> sourceFiles,
			Collection<String> moduleReferences) {
		this.name = name;
		// The given collections are copied into own sets, so later changes by the caller do not
		// reach this module.
		this.sourceFiles.addAll(sourceFiles);
		this.moduleReferences.addAll(moduleReferences);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the source files. */
	public Set<String> getSourceFiles() {
		// Callers get a read-only view; the module stays the only writer of its sets.
		return CollectionUtils.asUnmodifiable(sourceFiles);
	}

	/** Returns the module references. */
	public Set<String> getModuleReferences() {
		return CollectionUtils.asUnmodifiable(moduleReferences);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProjectModule) {
			ProjectModule other = (ProjectModule) obj;
			// Identity rests on the name alone; two modules with the same name but different files
			// or references are equal.
			return name.equals(other.name);
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(ProjectModule other) {
		// Ordering by name matches equals and hashCode.
		return name.compareTo(other.name);
	}
}
