package org.solmerio.lib.commons.uniformpath;

import org.solmerio.lib.commons.collections.PairList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts uniform paths given as plain strings (as used by older, string based APIs) into {@link UniformPath} and
 * {@link RelativeUniformPath} objects. Unlike {@link UniformPath#parse(String)}, empty segments from leading,
 * trailing or doubled slashes are tolerated and dropped.
 */
public final class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		// utility class
	}

	/**
	 * Converts the given path string to a {@link UniformPath}. A type prefix in the first segment gives the type,
	 * otherwise it is a code path. E.g. "-test-execution-/a//b/" gives the test execution path with segments a and b.
	 */
	public static UniformPath convert(String path) {
		return UniformPath.parse(String.join(UniformPath.SEPARATOR, UniformPath.splitSegments(path, true)));
	}

	/**
	 * Converts the given path string (without type prefix; empty segments are dropped) to a {@link UniformPath} of the
	 * given type. E.g. type TEST_EXECUTION and "a//b/" give the test execution path with segments a and b.
	 */
	public static UniformPath convert(UniformPath.EType type, String path) {
		return UniformPath.ofSegments(type, UniformPath.splitSegments(path, true));
	}

	/**
	 * Converts the uniform paths of the given pairs to their string form (see {@link UniformPath#toString()}), as used
	 * by the string based APIs. The order of the pairs is kept.
	 */
	public static <T> PairList<String, T> convertPairList(PairList<UniformPath, T> uniformPathsAndValues) {
		PairList<String, T> result = new PairList<>(uniformPathsAndValues.size());
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			result.add(uniformPathsAndValues.getFirst(i).toString(), uniformPathsAndValues.getSecond(i));
		}
		return result;
	}

	/** Converts each of the given path strings (see {@link #convert(String)}), keeping the iteration order. */
	public static List<UniformPath> convertCollection(Collection<String> paths) {
		List<UniformPath> result = new ArrayList<>(paths.size());
		for (String path : paths) {
			result.add(convert(path));
		}
		return result;
	}

	/** Converts the given path string to a {@link RelativeUniformPath}. */
	public static RelativeUniformPath convertRelative(String path) {
		return RelativeUniformPath.of(UniformPath.splitSegments(path, true));
	}

	/** Returns the string forms (see {@link UniformPath#toString()}) of the given paths, in the same order. */
	public static List<String> asUniformPathStrings(Collection<UniformPath> uniformPaths) {
		List<String> result = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			result.add(uniformPath.toString());
		}
		return result;
	}
}
