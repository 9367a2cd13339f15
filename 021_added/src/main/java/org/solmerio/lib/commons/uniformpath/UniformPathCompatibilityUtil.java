package org.solmerio.lib.commons.uniformpath;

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

	/** Converts the given path string to a {@link RelativeUniformPath}. */
	public static RelativeUniformPath convertRelative(String path) {
		return RelativeUniformPath.of(UniformPath.splitSegments(path, true));
	}
}
