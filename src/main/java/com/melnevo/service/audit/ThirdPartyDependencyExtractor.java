package com.melnevo.service.audit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class retrieves either all the dependencies of the project or specific files.
 * It crops the packages of the dependencies and filters them depending on a given maximum depth
 * and a search string.
 * Reads out information from the three different index providers.
 * Uses the inverse-dependencies to compute all dependencies of the project.
 */
public class ThirdPartyDependencyExtractor {

	/**
	 * Null disables filtering; otherwise only dependencies starting with this prefix are kept.
	 */
	private String dependencySearchString;

	private DependencyListIndex dependencyIndex;

	private DependencyListIndex dependencyIndexInverse;

	/**
	 * -1 means no cropping, 0 removes every entry, and n keeps the part before the nth dot.
	 */
	private int maxPackageDepth;

	/**
	 * Uniform paths found in the content index, used to tell project-internal dependency targets
	 * from external ones.
	 */
	private Set<String> contentIndexKeys;

	/**
	 * All three indexes are opened with the same history access, so they reflect the same state.
	 */
	public ThirdPartyDependencyExtractor(SchemaAwareStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption, String dependencySearchString, int maxPackageDepth)
			throws StorageException {
		dependencyIndex = storageSystem.openProjectIndex(DependencyListIndex.class, "dependencies",
				historyAccessOption);
		dependencyIndexInverse = storageSystem.openProjectIndex(DependencyListIndex.class, "inverse-dependencies",
				historyAccessOption);
		TokenElementIndex contentIndex = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);

		// Copied into a HashSet so the set difference can check membership quickly.
		contentIndexKeys = new HashSet<>(contentIndex.getAllKeys());

		this.dependencySearchString = dependencySearchString;
		this.maxPackageDepth = maxPackageDepth;
	}

	/**
	 * Generates a set of all 3rd-party-dependencies occurring in a project.
	 */
	public Set<String> retrieveAllDependencies() throws StorageException {
		// the keys of the inverse dependencies are the dependency targets
		List<String> dependencyList = dependencyIndexInverse.getAllKeys();

		// Pipeline order: drop internal targets, filter by prefix, then crop. Filtering runs on
		// full names, before cropping shortens them.
		return new HashSet<>(cropPackageDepth(filter(get3rdPartyDependencies(dependencyList))));
	}

	/**
	 * Determines dependencies occurring in a file.
	 */
	public Set<String> retrieveDependencies(String uniformPath) throws StorageException {

		// The forward index maps a file to the dependency targets it uses.
		List<String> fileDependencies = dependencyIndex.getValue(uniformPath);
		if (fileDependencies == null) {
			// Files without an index entry have no dependencies.
			return new HashSet<>();
		}

		return cropPackageDepth(filter(get3rdPartyDependencies(fileDependencies)));
	}

	/**
	 * Crops the depth of all packages to the user-specified depth.
	 */
	private Set<String> cropPackageDepth(Set<String> dependencies) {

		// Unset depth returns the input set itself, not a copy.
		if (maxPackageDepth == -1) {
			// maximum package depth not set --> stays as it is
			return dependencies;
		}

		Set<String> result = new HashSet<>();

		// With depth 0, no dependency is kept.
		if (maxPackageDepth == 0) {
			return result;
		}

		// Different names can crop to the same prefix; the set merges them.
		return new HashSet<>(CollectionUtils.map(dependencies, dependency -> cropPackageDepth(dependency)));
	}

	/**
	 * Crops one single package.
	 */
	private String cropPackageDepth(String dependency) {
		// Position of the nth dot, e.g. "org.junit.Assert" with depth 1 gives 3, so "org" is kept.
		int position = org.apache.commons.lang3.StringUtils.ordinalIndexOf(dependency, ".", maxPackageDepth);

		// With fewer than n dots, the name is already within the depth and is kept whole.
		if (position == -1) {
			// string shorter than wanted package length
			return dependency;
		}

		return dependency.substring(0, position);
	}

	/**
	 * Returns all dependencies starting with the same package as the filter string.
	 */
	private Set<String> filter(Set<String> dependencies) {
		// this means that no filtering has to take place
		if (dependencySearchString == null) {
			return dependencies;
		}

		// This is a plain string prefix match, so "org.jun" also matches "org.junit".
		return CollectionUtils.filterToSet(dependencies, d -> d.startsWith(dependencySearchString));
	}

	/**
	 * Removes all dependencies that are project-internal, means they are in the content index.
	 */
	private Set<String> get3rdPartyDependencies(List<String> dependencies) {

		// this computes the set difference --> allTechDependencies - content
		// "external" dependencies are those that are only "declared" but not content index

		return CollectionUtils.differenceSet(dependencies, contentIndexKeys);
	}

}
