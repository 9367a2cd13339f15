package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Strategy that returns, of the given paths, the one nearest to a given uniform path.
 */
public class NearestNeighborFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** Returns the nearest path, if there is one. */
	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> paths) {
		// An empty input gives an empty result, since getNearestPath asserts a non-empty
		// collection.
		if (paths.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.singleton(getNearestPath(uniformPath, paths));
	}

	/**
	 * Get the path nearest to a given uniform path in a list of paths. A path is nearer to the given path iff it shares more common segments.
	 */
	public static String getNearestPath(String uniformPath, Collection<String> paths) {
		CCSMAssert.isFalse(paths.isEmpty(), "Paths must not be empty");

		// An exact match wins outright, and a single candidate is returned without computing
		// similarity.
		if (paths.contains(uniformPath)) {
			return uniformPath;
		} else if (paths.size() == 1) {
			return CollectionUtils.getAny(paths);
		}

		// search for path with maximum quotient between shared segments and total segments
		String nearestPath = null;
		double bestSimilarity = -1;
		for (String path : paths) {
			double similarity = getSimilarity(uniformPath, path);
			// Strict comparison keeps the first path found on ties, which depends on the
			// collection's iteration order.
			if (similarity > bestSimilarity) {
				bestSimilarity = similarity;
				nearestPath = path;
			}
		}

		CCSMAssert.isNotNull(nearestPath);
		return nearestPath;
	}

	/**
	 * Get the similarity of two paths. A path is nearer to the given path iff it shares a larger percentage of common segments to total segments.
	 */
	private static double getSimilarity(String uniformPath1, String uniformPath2) {
		String[] parts1 = UniformPathUtils.splitPath(uniformPath1);
		String[] parts2 = UniformPathUtils.splitPath(uniformPath2);

		int common = 0;
		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			if (!parts1[i].equals(parts2[i])) {
				break;
			}
			common++;
		}

		// Shared leading segments over the longer path's length, e.g. "a/b/c" and "a/b/d/e" share
		// 2 of 4 segments, giving 0.5.
		return (double) common / (double) Math.max(parts1.length, parts2.length);
	}

}
