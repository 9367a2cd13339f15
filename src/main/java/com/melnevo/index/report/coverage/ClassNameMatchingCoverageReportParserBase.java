package com.melnevo.index.report.coverage;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class for coverage parsers, which resolve coverage entries to uniform paths by matching fully qualified class
 * names.
 */
public abstract class ClassNameMatchingCoverageReportParserBase extends CoverageReportParserBase {

	/**
	 * Maps Java types to the uniform paths of corresponding source code files.
	 */
	private ListMap<String, String> typeFileLookupMap;

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		// Passing true to the retriever is kept for class-name based reports; its exact effect
		// lies in CoverageInfoRetriever.
		return new CoverageInfoRetriever(true);
	}

	@Override
	protected Optional<String> resolvePath(String fullQualifiedClassName) throws StorageException {
		// The lookup map is fetched once and cached for all later class names of this parser.
		if (typeFileLookupMap == null) {
			TypeIndex typeIndex = getTypeIndex();
			CCSMAssert.isNotNull(typeIndex);
			typeFileLookupMap = typeIndex.getTypeFileLookupMap();
		}
		List<String> foundUniformPaths = typeFileLookupMap.getCollection(fullQualifiedClassName);
		if (!CollectionUtils.isNullOrEmpty(foundUniformPaths)) {
			// When a class name maps to several files, the first uniform path is taken and the
			// others ignored.
			return Optional.of(foundUniformPaths.get(0));
		}
		return Optional.empty();
	}
}
