/*
 * Fetches unassessed test-gap data for an architecture path. It resolves the path to a map from
 * source uniform paths to architecture paths, loads method data for exactly those source paths,
 * and then rewrites each method's path to the architecture path it maps to. For the architecture
 * root path, it first gathers every architecture found below the root container and fetches the
 * union of their source paths in a single query. It then translates that one result once for each
 * architecture's mapping. Methods whose source path is missing from a mapping are dropped.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import com.melnevo.index.resource.ResourceServiceUtils;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ArchitecturePathDataRetriever implements ITgaDataRetriever {
	private final String uniformPath;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	private final TestInfoFilter testInfoFilter;
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public ArchitecturePathDataRetriever(String uniformPath, List<String> partitions,
										 TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator,
										 TestInfoFilter testInfoFilter, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		// The root path has no mapping of its own, so its data is built from all architectures
		// beneath it.
		if (ArchitectureMetricsUtils.isArchitectureRootPath(uniformPath)) {
			return new UnassessedTestGapData(createDataForRootPathToArchitectures(methodInfoFilter));
		}

		String pathWithSlash = ResourceServiceUtils.getUniformPathPrefixContainerAware(dataRetrieverIndexes.getContainerIndex(), uniformPath);
		// The keys are source uniform paths and the values are the architecture paths that stand
		// for them.
		Map<String, String> sourceToArchitecturePathMap =
				ArchitectureMetricsUtils.getRecursivePathMappings(dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(),
						pathWithSlash);

		UnassessedTestGapData dataWithoutArchitecturePaths =
				fetchDataForUniformPaths(sourceToArchitecturePathMap.keySet(), methodInfoFilter);

		List<UnassessedTestGapData.UnassessedMethodData> methodsWithArchitecturePaths =
				changeUniformPathBackToArchitecturePath(dataWithoutArchitecturePaths, sourceToArchitecturePathMap);

		return new UnassessedTestGapData(methodsWithArchitecturePaths);
	}

	private UnassessedTestGapData fetchDataForUniformPaths(Collection<String> uniformPaths,
														   MethodInfoFilter methodInfoFilter) throws StorageException {
		List<String> uniformPathList = new ArrayList<>(uniformPaths);
		// This looks up exact paths, not a prefix, so only the files named in the mapping keys are
		// read.
		List<AssociatedMethodInfo> methodInfos =
				dataRetrieverIndexes.getMethodInfoIndex().getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPathList);
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, partitions, crossAnnotator,
				dataRetrieverIndexes, methodInfoFilter, testInfoFilter, tgaEnablementPerCodeScope);
	}

	private List<UnassessedTestGapData.UnassessedMethodData> createDataForRootPathToArchitectures(MethodInfoFilter methodInfoFilter)
			throws StorageException {
		ContainerIndex containerIndex = dataRetrieverIndexes.getContainerIndex();
		ContainerInfo containerInfo = containerIndex.getContainer(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
		// If there is no architecture root container, there are no architectures to report.
		if (containerInfo == null) {
			return CollectionUtils.emptyList();
		}
		Set<String> architectures = getArchitectures(containerInfo, containerIndex);

		// Each architecture keeps its own mapping instead of being merged into one map. The same
		// source path can belong to several architectures, and a merged map would keep only one
		// architecture path per source.
		List<Map<String, String>> pathMappings = new ArrayList<>();
		Set<String> sourcePaths = new HashSet<>();
		for (String architecture : architectures) {
			Map<String, String> sourceToArchitecturePathMap =
					ArchitectureMetricsUtils.getRecursivePathMappings(dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(),
							architecture);
			pathMappings.add(sourceToArchitecturePathMap);
			sourcePaths.addAll(sourceToArchitecturePathMap.keySet());
		}

		// A single query over the union of source paths replaces one query per architecture.
		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(sourcePaths, methodInfoFilter);

		List<UnassessedTestGapData.UnassessedMethodData> methods = new ArrayList<>();
		// A method whose source path appears in two mappings is emitted twice, once under each
		// architecture path. For example, with A mapping s to a/x and B mapping s to b/x, the
		// result holds the method once as a/x and once as b/x.
		for (Map<String, String> pathMapping : pathMappings) {
			List<UnassessedTestGapData.UnassessedMethodData> translatedMethods =
					changeUniformPathBackToArchitecturePath(dataWithoutArchitecturePaths, pathMapping);
			methods.addAll(translatedMethods);
		}
		return methods;
	}

	/**
	 * This walks the container tree depth first. A child that is an architecture root component is
	 * collected and not descended into, while any other child is searched recursively for
	 * architecture roots below it.
	 */
	private static Set<String> getArchitectures(ContainerInfo containerInfo, ContainerIndex containerIndex) throws StorageException {
		Set<String> architectures = new HashSet<>();
		Set<String> children = containerInfo.getChildren();
		for (String child : children) {
			if (UniformPathUtils.isArchitectureRootComponent(child)) {
				architectures.add(child);
			} else {
				architectures.addAll(getArchitectures(containerIndex.getContainer(child), containerIndex));
			}
		}
		return architectures;
	}

	static List<UnassessedTestGapData.UnassessedMethodData> changeUniformPathBackToArchitecturePath(
			UnassessedTestGapData dataWithoutArchitecturePaths,
			@NonNull Map<String, String> sourceToArchitecturePathMap) {
		List<UnassessedTestGapData.UnassessedMethodData> translatedMethods = new ArrayList<>();
		for (UnassessedTestGapData.UnassessedMethodData method : dataWithoutArchitecturePaths.getMethods()) {
			String architecturePath = sourceToArchitecturePathMap.get(method.getLocation().getUniformPath());
			// Methods outside the mapping are skipped, which also removes data the fetch returned
			// for paths this mapping does not cover.
			if (architecturePath == null) {
				continue;
			}

			translatedMethods.add(method.withUniformPath(architecturePath));
		}
		return translatedMethods;
	}
}
