package org.solmerio.engine.index.resource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.NearestNeighborFileDependencyFilteringStrategy;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** This class helps to look up the section that was referenced in an include. */
public class FileIncludeLookup {

	/** All uniform paths. */
	private final Set<String> allUniformPaths;

	/**
	 * A lookup from a path suffix (~filename) to all paths that have this suffix, e.g. {@code test.c} to
	 * [{@code "src/test.c"}, {@code "include/test.c"}, ...].
	 */
	private ListMap<String, String> pathSuffixToPath;

	/** Constructor receiving all uniform paths, that should be used in this lookup */
	public FileIncludeLookup(Collection<String> allUniformPaths) {
		// The paths are copied. The suffix map is only built on the first lookup.
		this.allUniformPaths = new HashSet<>(allUniformPaths);
	}

	/**
	 * This method tries to find a section based on a heuristic. Returns null if no path matches the included name.
	 */
	public String heuristicallyResolveInclude(String baseUniformPath, String includedName) {
		// Map keys are lower-cased, so the included name is normalized and lower-cased the same
		// way before the lookup.
		includedName = UniformPathUtils.normalizeAllSeparators(includedName).toLowerCase();
		List<String> paths = getAllPathsForName(includedName);
		if (paths.isEmpty()) {
			return null;
		}
		// When several paths share the suffix, the one nearest to the including file wins.
		return NearestNeighborFileDependencyFilteringStrategy.getNearestPath(baseUniformPath, paths);
	}

	/**
	 * Returns a list of all paths that have the given subpath. If no paths can be found with the given subpath,
	 * an empty list is returned.
	 */
	private List<String> getAllPathsForName(String name) {
		if (pathSuffixToPath == null) {
			initializePathSuffixToPathMap();
		}

		// getCollection returns null for an unknown suffix, which is turned into an empty list.
		List<String> result = pathSuffixToPath.getCollection(name);
		if (result == null) {
			return Collections.emptyList();
		}
		return result;
	}

	/**
	 * Initializes {@link #pathSuffixToPath}
	 */
	private void initializePathSuffixToPathMap() {
		pathSuffixToPath = new ListMap<>();

		for (String path : allUniformPaths) {
			// For example, "src/Sub/test.c" is stored under "src/sub/test.c", "sub/test.c" and
			// "test.c", and every key maps to the original-case path.
			String suffix = path.toLowerCase();
			// Put full path in the map
			pathSuffixToPath.add(suffix, path);
			// Put all shorter suffixes
			int position;
			while ((position = suffix.indexOf('/')) >= 0) {
				suffix = suffix.substring(position + 1);
				pathSuffixToPath.add(suffix, path);
			}
		}
	}

}
