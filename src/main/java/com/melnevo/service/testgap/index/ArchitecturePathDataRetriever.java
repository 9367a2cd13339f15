/*
 * Collects unassessed test gap data for an architecture path. The path is mapped to the source
 * uniform paths it covers, method and test information is read for exactly those paths, and each
 * method is then relabelled with its architecture path. ArchitectureMetricsUtils supplies the
 * source-to-architecture mapping, followed recursively below the requested path. The root
 * "-architectures-" is handled separately: the source paths of all its direct children are fetched
 * in one query, and the result is translated once per architecture. A method whose source path has
 * no entry in a mapping is dropped.
 */
package com.melnevo.service.testgap.index;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This retriever fetches data for a path that is an architecture path by using the mapped uniform paths. After that
 * fetch the uniform paths are turned back into architecture paths.
 */
public class ArchitecturePathDataRetriever implements ITgaDataRetriever {

	private final String uniformPath;
	/**
	 * Test coverage partitions whose last-tested timestamps are considered.
	 */
	private final List<String> partitions;
	private final MethodInfoIndex methodInfoIndex;
	private final ContainerIndex containerIndex;

	private final MethodLastTestedIndex methodLastTestedIndex;
	/**
	 * Decides per method whether cross-annotated projects executed it, and is handed on to
	 * DataRetrieverUtils.
	 */
	private final CrossAnnotator crossAnnotator;

	private final MetricsToArchitectureMetricsMappingIndex architectureMappingIndex;
	private final ILogger logger;
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	public ArchitecturePathDataRetriever(String uniformPath, List<String> partitions, MethodInfoIndex methodInfoIndex,
										 MethodLastTestedIndex methodLastTestedIndex,
										 ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
										 ContainerIndex containerIndex,
										 MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
										 CrossAnnotator crossAnnotator, ILogger logger) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.containerIndex = containerIndex;
		this.architectureMappingIndex = architectureMappingIndex;
		this.crossAnnotator = crossAnnotator;
		this.logger = logger;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// for the root path "-architectures-" we create
		// the paths for all of its children
		if (uniformPath.equals("-architectures-")) {
			// The root has no mapping of its own, so its data is the union of the data of every
			// direct child architecture.
			return new UnassessedTestGapData(createDataForRootPathToArchitectures());
		}

		Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
				.getRecursivePathMappings(architectureMappingIndex, uniformPath, logger);
		// Only the map's keys, the source paths, are queried. The architecture paths in the values
		// are used afterwards for relabelling.
		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(
				sourceToArchitecturePathMap.keySet());
		List<UnassessedTestGapData.UnassessedMethodData> methodsWithArchitecturePaths = changeUniformPathBackToArchitecturePath(dataWithoutArchitecturePaths, sourceToArchitecturePathMap);

		return new UnassessedTestGapData(methodsWithArchitecturePaths);
	}

	private UnassessedTestGapData fetchDataForUniformPaths(Collection<String> uniformPaths) throws StorageException {
		List<String> uniformPathList = new ArrayList<>(uniformPaths);
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPaths(uniformPathList);
		List<AssociatedMethodTimestamp> testInfos = methodLastTestedIndex
				.getTestInfosForPartitionsAndExactPaths(partitions, uniformPathList, partitionLastUpdateIndex.getPartitionToLastUpdateMap());
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator);
	}

	private List<UnassessedTestGapData.UnassessedMethodData> createDataForRootPathToArchitectures()
			throws StorageException {
		ContainerInfo containerInfo = containerIndex.getValue("-architectures-");
		// A project without the "-architectures-" container has no architectures, so the result is
		// empty rather than an error.
		if (containerInfo == null) {
			return CollectionUtils.emptyList();
		}

		Set<String> architectures = containerInfo.getChildren();

		// fetch data for all direct children of the "-architectures-"
		// container
		List<Map<String, String>> pathMappings = new ArrayList<>();
		// A set removes source paths shared by several architectures, so each file is read from
		// the indexes only once.
		Set<String> sourcePaths = new HashSet<>();
		for (String architecture : architectures) {
			Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
					.getRecursivePathMappings(architectureMappingIndex, architecture, logger);
			pathMappings.add(sourceToArchitecturePathMap);
			sourcePaths.addAll(sourceToArchitecturePathMap.keySet());
		}

		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(sourcePaths);

		List<UnassessedTestGapData.UnassessedMethodData> methods = new ArrayList<>();
		// Each mapping is applied to the full shared data set. A method whose file belongs to two
		// architectures therefore appears twice, once under each architecture path, and methods
		// outside a mapping are skipped for that architecture.
		for (Map<String, String> pathMapping : pathMappings) {
			List<UnassessedTestGapData.UnassessedMethodData> translatedMethods = changeUniformPathBackToArchitecturePath(dataWithoutArchitecturePaths,
					pathMapping);
			methods.addAll(translatedMethods);
		}
		return methods;
	}

	private static List<UnassessedTestGapData.UnassessedMethodData> changeUniformPathBackToArchitecturePath(UnassessedTestGapData dataWithoutArchitecturePaths, Map<String, String> sourceToArchitecturePathMap) {
		List<UnassessedTestGapData.UnassessedMethodData> translatedMethods = new ArrayList<>();
		for (UnassessedTestGapData.UnassessedMethodData method : dataWithoutArchitecturePaths.getMethods()) {
			// The method still carries its source uniform path. A null lookup means this mapping
			// does not cover that file, so the method is left out of the result.
			String architecturePath = sourceToArchitecturePathMap.get(method.getLocation().getUniformPath());
			if (architecturePath == null) {
				continue;
			}

			// Relabelled methods go into a fresh list on each call, and the root case concatenates
			// these lists across architectures.
			translatedMethods.add(method.withUniformPath(architecturePath));
		}
		return translatedMethods;
	}

}
