package org.solmerio.engine.index.dependencies.magik;

import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.BundleContext;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A manager for mapping external method names to type names. This is needed to
 * resolve dependencies in other modules, where only methods are used.
 */
public class MagikExternalMethodTypeManager {

	/** The string indicating the global scope */
	private static final String GLOBAL_SCOPE = "<global>";

	/**
	 * Loading happens once per JVM in the constructor; read errors are only logged, leaving the
	 * map empty.
	 */
	private static final Logger LOGGER = Logger.getLogger(MagikExternalMethodTypeManager.class);

	/** The file containing all method names */
	private static final String MAGIK_METHOD_FILE = "dependencies/magik_all_methods.txt";

	/**
	 * Pattern for one line in the file. First group is the method name. Second
	 * group the type name.
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("(.+?)[()]*\\s+IN\\s+(.+?)(\\s.*|$)");

	/** The singleton instance */
	private static MagikExternalMethodTypeManager instance = null;

	/** mapping of external method names to their types */
	private final SetMap<String, String> methodToTypes = new SetMap<>();

	/**
	 * @return single instance of {@link MagikExternalMethodTypeManager}.
	 */
	public synchronized static MagikExternalMethodTypeManager getInstance() {
		// Synchronized so the file is parsed only once even with concurrent callers.
		if (instance == null) {
			instance = new MagikExternalMethodTypeManager();
		}
		return instance;
	}

	/** Private constructor, use {@link #getInstance()} instead */
	private MagikExternalMethodTypeManager() {
		try {
			int lineCount = 0;
			// Line numbers counted from 1 for warning messages.
			for (String line : FileSystemUtils.readLinesUTF8(BundleContext.getInstance().getResourceAsFile(MAGIK_METHOD_FILE))) {
				lineCount++;

				parseLine(line, lineCount);
			}
		} catch (IOException e) {
			LOGGER.error("Failed to find/parse file " + MAGIK_METHOD_FILE + ": " + e.getMessage(), e);
		}
	}

	/** Parses a line of the file and adds it to {@link #methodToTypes} */
	private void parseLine(String line, int lineCount) {
		Matcher matcher = LINE_PATTERN.matcher(line);
		if (!matcher.matches()) {
			LOGGER.warn("Could not parse line " + lineCount + " of " + MAGIK_METHOD_FILE
					+ " as pattern did not match!");
			return;
		}

		String methodName = matcher.group(1);
		String typeName = matcher.group(2);

		if (GLOBAL_SCOPE.equals(typeName)) {
			// Globally scoped methods are not tied to any type and are skipped.
			return;
		}

		// strip stuff like Magik_Session: from the namespace name
		typeName = typeName.replaceAll("^.*:", "");

		methodToTypes.add(methodName, typeName);
	}

	/**
	 * Returns all type names where the given methodName is used.
	 */
	public UnmodifiableSet<String> getTypesForMethod(String methodName) {
		Set<String> types = methodToTypes.getCollection(methodName);
		if (types == null) {
			// Unknown methods yield an empty set, never null.
			return CollectionUtils.emptySet();
		}

		return CollectionUtils.asUnmodifiable(types);
	}
}
