package org.solmerio.engine.resource.util;

import java.util.Arrays;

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
}
