package org.solmerio.engine.index.dependencies;

import java.util.Collection;

/**
 * Interface for strategies that filter a set of typeDependencies based on provided destinations.
 */
public interface IFileDependencyFilteringStrategy {

	/**
	 * Filter a set of dependencies for a given element. The result set may be empty to indicate that all dependencies have been filtered out.
	 */
	Collection<String> filterDependencies(String uniformPath, Collection<String> dependencies);
}
