package org.solmerio.engine.index.dependencies.php;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for the dependency analysis of PHP files.
 */
public class PhpDependencyAnalysisUtils {

	/**
	 * The separator in PHP between namespace elements, e.g. in namespace paths or
	 * class names
	 */
	public static final String NAMESPACE_SEPARATOR = "\\";

	/** Combines a (possibly empty) namespace path with a class name */
	public static String toQualifiedName(String namespace, String name) {
		// An empty namespace means the global scope; e.g. ("Foo\Bar", "Baz") gives "Foo\Bar\Baz".
		if (StringUtils.isEmpty(namespace)) {
			return name;
		}
		return namespace + NAMESPACE_SEPARATOR + name;
	}
}
