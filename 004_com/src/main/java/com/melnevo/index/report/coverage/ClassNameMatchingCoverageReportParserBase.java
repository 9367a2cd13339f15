/*
 * Maps fully qualified class names from coverage reports to uniform paths, preferring the type
 * index's class-to-file lookup over the inherited path matching. The lookup map is fetched from
 * the TypeIndex on the first resolvePath call and cached for the life of the parser. When several
 * files match a class, checkForMultipleMatchingPaths sorts them by length in place and logs a
 * warning, so the shortest path is the one returned.
 */
package com.melnevo.index.report.coverage;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves the paths of classes with the help of the {@link TypeIndex}.
 */
public abstract class ClassNameMatchingCoverageReportParserBase extends CoverageReportParserBase {

	/** Cached type file lookup map. */
	private ListMap<String, String> typeFileLookupMap;

	/** {@inheritDoc} */
	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever(true);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> resolvePath(String fullQualifiedClassName) throws StorageException {
		// Requires init to have supplied a TypeIndex; the assertion fails otherwise.
		if (typeFileLookupMap == null) {
			TypeIndex typeIndex = getTypeIndex();
			CCSMAssert.isNotNull(typeIndex);
			typeFileLookupMap = typeIndex.getTypeFileLookupMap();
		}
		List<String> uniformPaths = typeFileLookupMap.getCollection(fullQualifiedClassName);
		if (!CollectionUtils.isNullOrEmpty(uniformPaths)) {
			checkForMultipleMatchingPaths(fullQualifiedClassName, getLogger(), uniformPaths);
			return Optional.of(uniformPaths.get(0));
		}

		// Only reached when the type index knows no file for the class; a warning is logged only
		// if the inherited lookup also finds nothing.
		Optional<String> result = super.resolvePath(fullQualifiedClassName);
		if (!result.isPresent()) {
			getLogger().warn("Could not find a matching uniform path for: " + fullQualifiedClassName);
		}
		return result;
	}

	/**
	 * check resolved path list has multiple matching paths
	 */
	public void checkForMultipleMatchingPaths(String path, ILogger logger, List<String> possiblePaths) {
		if (possiblePaths.size() > 1) {
			// Sorting in place means the caller's get(0) picks the shortest path; paths of equal
			// length keep their prior order because List.sort is stable.
			possiblePaths.sort(Comparator.comparing(String::length));

			// The size check above guarantees at least two entries, so subList(0, 2) cannot fail;
			// with three matches the message lists the two shortest and ends with an ellipsis
			// line.
			String message = "Multiple matching uniform paths for: " + path + " (choosing first):\n"
					+ StringUtils.concat(possiblePaths.subList(0, 2), "\n");
			if (possiblePaths.size() > 2) {
				message += "\n...";
			}
			logger.warn(message);
		}
	}
}
