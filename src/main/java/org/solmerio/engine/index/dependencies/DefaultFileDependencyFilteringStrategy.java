package org.solmerio.engine.index.dependencies;

import java.util.Collection;

/**
 * Default strategy that keeps all file dependencies unfiltered. Used for all languages
 * that have no dedicated filtering strategy.
 */
public class DefaultFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> fileDependencies) {
		// Returns the caller's collection itself rather than a copy, so callers see exactly the
		// dependencies they passed in, including an empty collection.
		return fileDependencies;
	}

}
