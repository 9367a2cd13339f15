/*
 * Limits Test Gap trend recalculation to source paths that map into one architecture, using a
 * source-to-architecture path map built once in the constructor and the trend cache shared with
 * the service. Cached paths that fall outside the map are evicted. Newly covered methods and
 * touched files are kept only when their path is mapped. Mapped paths the cache does not know yet
 * are added to the files to recalculate.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** {@link IArchitectureTgaTrendAdjuster} for real architectures. */
class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {
	/** Maps from source path to architecture path. */
	private final Map<String, String> sourceToArchitecturePathMap;
	/**
	 * The same cache instance the service fills, so the adjuster can compare the mapped paths with
	 * the paths already cached.
	 */
	private final TgaTrendDataCache trendDataCache;

	public ArchitectureTgaTrendAdjuster(String architecturePath, ILogger logger,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex, TgaTrendDataCache cache)
			throws StorageException {
		trendDataCache = cache;
		sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(architectureMappingIndex,
				architecturePath, logger);
	}

	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// Evicts cached paths with no mapping, e.g. cache knows {a, b} and the map has keys {b,
		// c}, so only a is invalidated and drops out of the state counts.
		trendDataCache.invalidateFiles(
				CollectionUtils.differenceSet(trendDataCache.getKnownUniformPaths(), sourceToArchitecturePathMap.keySet()));
	}

	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// Keeps only methods whose file is mapped into the architecture.
		return CollectionUtils
				.filterToSet(methods, method -> sourceToArchitecturePathMap.containsKey(method.getUniformPath()));
	}

	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		Stream<String> filteredFiles = filterTouchedPathsThatNeedNoUpdate(touchedFiles.stream());
		// Deduplicates because a newly mapped path may also be touched, e.g. touched [b, x], map
		// keys {b, c}, cache {b} gives [b, c].
		return Stream.concat(filteredFiles, pathsThatWereAddedToTheArchitecture())
				.distinct()
				.collect(Collectors.toList());
	}

	private Stream<String> pathsThatWereAddedToTheArchitecture() {
		// Mapped but not yet cached paths, so they get assessed at the next commit even if that
		// commit did not touch them.
		return CollectionUtils
				.differenceSet(sourceToArchitecturePathMap.keySet(), trendDataCache.getKnownUniformPaths()).stream();
	}

	private Stream<String> filterTouchedPathsThatNeedNoUpdate(Stream<String> touchedPaths) {
		// Keeps touched paths that appear in the map and drops all others.
		return touchedPaths.filter(path -> sourceToArchitecturePathMap.containsKey(path));
	}

}
