package org.solmerio.engine.index.dependencies.java;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for Java source files. */
public class JavaLibrary {

	/** Matches block and line comments. */
	private static final Pattern COMMENT_PATTERN = Pattern.compile("/\\*.*?\\*/|//[^\\n\\r]*", Pattern.DOTALL);

	/** Matches the package declaration; group 1 is the package name. */
	private static final Pattern PACKAGE_PATTERN = Pattern
			.compile("^\\s*package\\s+([\\p{L}_$][\\p{L}\\p{N}_$]*(?:\\s*\\.\\s*[\\p{L}_$][\\p{L}\\p{N}_$]*)*)\\s*;",
					Pattern.MULTILINE);

	/** Utility class. */
	private JavaLibrary() {
		// not instantiated
	}

	/**
	 * Returns the fully qualified name of the type described by the Java file with
	 * the given path and content: the package declared in the content (if any),
	 * followed by the file name without extension.
	 */
	public static String getFQClassName(String uniformPath, String content) {
		String className = StringUtils.removeLastPart(UniformPathUtils.getElementName(uniformPath), '.');
		Matcher matcher = PACKAGE_PATTERN.matcher(COMMENT_PATTERN.matcher(content).replaceAll(" "));
		if (!matcher.find()) {
			return className;
		}
		return matcher.group(1).replaceAll("\\s+", "") + "." + className;
	}
}
