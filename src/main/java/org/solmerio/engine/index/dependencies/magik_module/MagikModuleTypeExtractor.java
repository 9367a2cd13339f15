package org.solmerio.engine.index.dependencies.magik_module;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Type extractor that finds one Magik module type per file. We use the first
 * word of the first non-comment line as module name.
 */
public class MagikModuleTypeExtractor implements ITypeExtractor {

	/** Prefix for Magik module types */
	static final String MAGIK_MODULE_PREFIX = "MAGIK-MODULE:";

	/** Find types in the given content */
	@Override
	public List<String> extractTypes(String uniformPath, String content) {
		String moduleName = extractModule(content);
		if (moduleName != null) {
			return Collections.singletonList(MAGIK_MODULE_PREFIX + moduleName);
		}
		return CollectionUtils.emptyList();
	}

	/** Extracts the module name from the given line. */
	static String extractModuleName(String line) {
		// Trimming first keeps leading indentation from producing an empty first token. Only the
		// text before the first whitespace is kept, e.g. "my_module 3" gives "my_module".
		return line.trim().split("\\s", 2)[0];
	}

	/** Removes comments from this line */
	static String stripComment(String line) {
		// Removes everything from the first '#' to the end of the line, even a '#' inside quotes,
		// and then trims.
		return line.replaceFirst("#.*$", "").trim();
	}

	/**
	 * Find the module name
	 * 
	 * @param content
	 *            file content
	 * @return the module name or null if there isn't any.
	 */
	static String extractModule(String content) {
		for (String line : StringUtils.splitLinesAsList(content)) {
			// remove comment to allow arbitrary content in comments
			line = stripComment(line);

			if (StringUtils.isEmpty(line)) {
				continue;
			}

			// Only the first non-empty line is used, whatever it contains.
			return extractModuleName(line);
		}
		// Reached for empty content or content with only blank and comment lines.
		return null;
	}
}
