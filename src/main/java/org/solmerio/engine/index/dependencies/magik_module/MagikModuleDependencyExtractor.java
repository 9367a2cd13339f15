/*
 * Finds the Magik module a file declares and the modules it requires, and returns them as a single
 * TypeDependencies entry. MagikModuleTypeExtractor supplies the module's own name from the first
 * non-comment line. collectDependencies then scans the lines, turning on at a "requires" line and
 * stopping at an "end" line, and records each line in between as a required module together with
 * its text region.
 */
package org.solmerio.engine.index.dependencies.magik_module;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the dependencies of a Magik module from the modules listed in its
 * requires section.
 */
public class MagikModuleDependencyExtractor extends DependencyExtractorBase {

	/** Keyword to start the requires section */
	private static final String REQUIRES_START_KEYWORD = "requires";

	/** Keyword to end the requires section */
	private static final String REQUIRES_END_KEYWORD = "end";

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {

		String ownTypeName;

		// The type extractor returns either one prefixed module name or an empty list, so at most
		// one type comes back.
		List<String> types = new MagikModuleTypeExtractor().extractTypes(uniformPath, tokenElementInfo.getText());

		// The list is empty only when every line is blank or holds nothing but a comment.
		if (types.isEmpty()) {
			logger.error("No module found in " + uniformPath);
			return CollectionUtils.emptyList();
		}

		ownTypeName = types.get(0);

		ListMap<String, TextRegionLocation> dependencies = collectDependencies(uniformPath,
				tokenElementInfo.getText());

		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/** Collects the modules listed in the requires section with their locations. */
	private static ListMap<String, TextRegionLocation> collectDependencies(String uniformPath, String code) {
		LineOffsetConverter offsetConverter = new LineOffsetConverter(code);
		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

		boolean inRequires = false;
		List<String> lines = StringUtils.splitLinesAsList(code);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			line = MagikModuleTypeExtractor.stripComment(line);

			if (StringUtils.isEmpty(line)) {
				continue;
			}

			// The line has already had its comment stripped and been trimmed, so "  REQUIRES  # x"
			// matches here but "requires foo" does not.
			if (REQUIRES_START_KEYWORD.equalsIgnoreCase(line)) {
				inRequires = true;
				continue;
			}

			// "end" is only honoured inside the section; an "end" line before "requires" falls
			// through and is ignored, as is the module's own declaration line.
			if (inRequires && REQUIRES_END_KEYWORD.equalsIgnoreCase(line)) {
				return dependencies;
			}

			if (inRequires) {
				// Only the first whitespace-separated word is kept, e.g. "sw_core 5 # note"
				// becomes "MAGIK-MODULE:sw_core".
				String to = MagikModuleTypeExtractor.MAGIK_MODULE_PREFIX
						+ MagikModuleTypeExtractor.extractModuleName(line);
				// The list index is zero-based, so adding one gives the line number passed to the
				// offset converter and stored in the location.
				int lineNumber = i + 1;
				int startOffset = offsetConverter.getOffset(lineNumber);
				// The region starts at the line's start offset and spans the length of the
				// comment-stripped, trimmed line.
				TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath, startOffset,
						startOffset + line.length(), lineNumber, lineNumber);
				dependencies.add(to, location);
			}
		}
		// When no closing "end" is found, every non-empty line after "requires" up to the end of
		// the file counts as a dependency.
		return dependencies;
	}
}
