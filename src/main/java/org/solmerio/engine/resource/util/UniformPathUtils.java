package org.solmerio.engine.resource.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for uniform paths given as strings, i.e. paths whose
 * segments are separated by {@link #SEPARATOR}.
 */
public final class UniformPathUtils {

	/** The separator of the segments of a uniform path. */
	public static final String SEPARATOR = "/";

	/** Not instantiable. */
	private UniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Splits the given path into its segments. Empty segments (from leading,
	 * trailing or doubled separators) are dropped, so {@code "a//b/"} gives
	 * {@code [a, b]} and the empty path gives no segments.
	 */
	public static String[] splitPath(String path) {
		return Arrays.stream(path.split(SEPARATOR)).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
	}

	/**
	 * Normalizes the separators of the given path: backslashes become {@link #SEPARATOR}, doubled separators are
	 * merged and leading and trailing separators are removed, e.g. {@code "\\a//b/"} gives {@code "a/b"}.
	 */
	public static String normalizeAllSeparators(String path) {
		return String.join(SEPARATOR, splitPath(path.replace('\\', '/')));
	}

	/**
	 * Removes the given number of segments from the end of the path, e.g. {@code "a/b/c"} and 1 give
	 * {@code "a/b"}. Removing all or more segments than there are gives the empty path.
	 */
	public static String removeLastSegments(String path, int count) {
		String[] segments = splitPath(path);
		int remaining = Math.max(0, segments.length - count);
		return String.join(SEPARATOR, Arrays.copyOf(segments, remaining));
	}

	/**
	 * Removes the given number of segments from the start of the path, e.g. {@code "a/b/c"} and 1
	 * give {@code "b/c"}. Removing all or more segments than there are gives the empty path.
	 */
	public static String removeFirstSegments(String path, int count) {
		String[] segments = splitPath(path);
		int start = Math.min(segments.length, count);
		return String.join(SEPARATOR, Arrays.copyOfRange(segments, start, segments.length));
	}

	/**
	 * Returns the last segment of the given path, e.g. {@code "Foo.java"} for
	 * {@code "src/Foo.java"}. A path without separator is returned unchanged.
	 */
	public static String getElementName(String path) {
		return path.substring(path.lastIndexOf(SEPARATOR) + 1);
	}

	/**
	 * Returns the file extension of the element the path points to, without the
	 * dot, e.g. {@code "gz"} for {@code "dir/file.tar.gz"}. Returns {@code null}
	 * if the element name contains no dot.
	 */
	public static @Nullable String getExtension(String path) {
		String elementName = getElementName(path);
		int dotIndex = elementName.lastIndexOf('.');
		if (dotIndex < 0) {
			return null;
		}
		return elementName.substring(dotIndex + 1);
	}

	/**
	 * Returns the path of the parent of the element the given path points to,
	 * e.g. {@code "a/b"} for {@code "a/b/c"} or {@code "a/b/c/"}. Returns the
	 * empty string for a path with a single segment and for the empty path.
	 */
	public static String getParentPath(String path) {
		String stripped = path;
		while (stripped.endsWith(SEPARATOR)) {
			stripped = stripped.substring(0, stripped.length() - 1);
		}
		int separatorIndex = stripped.lastIndexOf(SEPARATOR);
		if (separatorIndex < 0) {
			return "";
		}
		return stripped.substring(0, separatorIndex);
	}

	/**
	 * Joins the given path parts with {@link #SEPARATOR}. Empty (or null) parts
	 * are skipped, and a separator already present at a junction is not
	 * doubled, e.g. {@code ("a/", "", "b")} gives {@code "a/b"}.
	 */
	public static String concatenate(String... parts) {
		StringBuilder result = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				boolean leftHasSeparator = result.charAt(result.length() - 1) == SEPARATOR.charAt(0);
				boolean rightHasSeparator = part.startsWith(SEPARATOR);
				if (leftHasSeparator && rightHasSeparator) {
					part = part.substring(1);
				} else if (!leftHasSeparator && !rightHasSeparator) {
					result.append(SEPARATOR);
				}
			}
			result.append(part);
		}
		return result.toString();
	}

	/**
	 * Cleans the given path: back slashes become forward slashes, a leading
	 * separator, empty segments and {@code "."} segments are removed, and
	 * {@code ".."} segments remove the preceding segment (those that cannot be
	 * resolved are kept at the start). A trailing separator is kept, e.g.
	 * {@code "/a/./b//../c/"} gives {@code "a/c/"}.
	 */
	public static String cleanPath(String path) {
		String normalized = path.replace('\\', '/');
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : normalized.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")) {
				segments.removeLast();
			} else {
				segments.addLast(segment);
			}
		}
		String result = String.join(SEPARATOR, segments);
		if (!result.isEmpty() && normalized.endsWith(SEPARATOR)) {
			result += SEPARATOR;
		}
		return result;
	}

	/**
	 * Resolves the given relative path against the directory containing the
	 * element with the given path, e.g. {@code ("a/b/File.java", "../c.h")}
	 * gives {@code "a/c.h"}. The result is cleaned (see {@link #cleanPath}).
	 */
	public static String resolveRelativePath(String basePath, String relativePath) {
		return cleanPath(concatenate(getParentPath(basePath), relativePath));
	}

	/**
	 * Prepends the given project name as first segment of the given path. If the
	 * project name is null or empty, the path is returned unchanged.
	 */
	public static String prependProject(@Nullable String projectName, String path) {
		if (projectName == null || projectName.isEmpty()) {
			return path;
		}
		return concatenate(projectName, path);
	}

	/**
	 * Returns the first segment of the given path (by convention the project),
	 * e.g. {@code "a"} for {@code "a/b/c"}. A path without separator is returned
	 * unchanged.
	 */
	public static String extractProject(String path) {
		int separatorIndex = path.indexOf(SEPARATOR);
		if (separatorIndex < 0) {
			return path;
		}
		return path.substring(0, separatorIndex);
	}
}
