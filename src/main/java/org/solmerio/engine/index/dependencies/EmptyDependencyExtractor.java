package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A dependency extractor, that returns the empty list of dependencies. This can be used if there is no dependency extractor for the current language.
 */
public class EmptyDependencyExtractor implements IDependencyExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes,
			ITypeLookupEnvironment typeLookupEnvironment, DependencyExtractionSettings parameterObject, ISolmeRioLogger logger) {
		// Always returns an empty list, so callers get no dependencies and need not handle null.
		return CollectionUtils.emptyList();
	}

}
