package com.melnevo.service.metrics.table;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils for queries which evaluate and display metric contents in a table.
 */
public class TableServiceUtils {


	/**
	 * Collects all paths from the given storage system and the given root path
	 * (which should be a directory). If the root path leads directly to a file, the
	 * list will contain only a single entry. The list includes the root path.
	 * 
	 * @param rootPath        The path in the storage system whose contained files
	 *                        (directly or indirectly) will be added.
	 * @param historyAccess   The history access option, in combination with the
	 *                        storage system, will specify which version of files
	 *                        will be considered.
	 * @param storageSystem   The storage system on which the root path is located.
	 * @return The paths relative to the rootPath.
	 */
	public static List<SinglePathDescriptor> collectAllSubPaths(String rootPath, HistoryAccessOption historyAccess,
			SchemaAwareStorageSystem storageSystem) throws StorageException {
		rootPath = StringUtils.stripSuffix(rootPath, "/");
		List<SinglePathDescriptor> pathDescriptors = new ArrayList<>();
		ContainerIndex containerIndex = ResourceServiceBase.openContainerIndex(rootPath, storageSystem, historyAccess);
		pathDescriptors.add(new SinglePathDescriptor(rootPath, "", containerIndex.getResourceType(rootPath)));
		ContainerInfo rootInfo = containerIndex.getValue(rootPath);
		if (rootInfo != null) {
			collectChildPaths(rootPath, pathDescriptors, containerIndex, rootInfo);
		}
		List<String> uniformPaths = CollectionUtils.map(pathDescriptors, pathDescriptor -> pathDescriptor.getUniformPath());
		List<String> additionalResourceInfos = getExtendedResourceInfos(storageSystem, uniformPaths, historyAccess);
		IntStream.range(0, uniformPaths.size()).forEach(i -> pathDescriptors.get(i)
				.setIsContentExcluded("Content Excluded Resource".equals(additionalResourceInfos.get(i))));
		return filterArchitecturePathsIfRoot(rootPath, pathDescriptors);
	}

	private static List<SinglePathDescriptor> filterArchitecturePathsIfRoot(String rootPath,
			List<SinglePathDescriptor> pathDescriptors) {
		if (org.eclipse.jgit.util.StringUtils.isEmptyOrNull(rootPath)) {
			return CollectionUtils.filter(pathDescriptors,
					pathDescriptor -> !pathDescriptor.getUniformPath().startsWith("-architectures-")
							&& (pathDescriptor.getResourceType() != EResourceType.FILE
									|| !pathDescriptor.getUniformPath().endsWith(".architecture")));
		}
		return pathDescriptors;
	}

	private static void collectChildPaths(String rootPath, List<SinglePathDescriptor> pathDescriptors,
			ContainerIndex containerIndex, ContainerInfo rootInfo) throws StorageException {
		ArrayList<String> childPaths = new ArrayList<>(rootInfo.getChildren());
		List<ContainerInfo> childInfos = containerIndex.getValues(childPaths);

		List<String> relativePaths = new ArrayList<>();
		for (int i = 0; i < childPaths.size(); i++) {
			relativePaths.add(determineRelativePath(rootPath, childPaths.get(i), childInfos.get(i)));
		}
		PairList<String, EResourceType> pathsAndResourceTypes = containerIndex
				.getResourceTypes(CollectionUtils.map(relativePaths,
						relativePath -> UniformPathUtils.concatenate(rootPath, relativePath)));
		for (int i = 0; i < pathsAndResourceTypes.size(); i++) {
			pathDescriptors.add(new SinglePathDescriptor(rootPath, relativePaths.get(i), pathsAndResourceTypes.getSecond(i)));
		}
	}

	private static String determineRelativePath(String pathPrefix, String uniformPath, ContainerInfo containerInfo) {
		// Architecture files will have a child info leading to an empty path. Therefore,
		// ensure that the path will end in ".architecture"
		String fullPath = uniformPath;
		if (!uniformPath.endsWith(".architecture")
				&& containerInfo != null
				&& !StringUtils.isEmpty(containerInfo.getDeepestRelativePathWithMoreThanOneChild())) {
			fullPath = containerInfo.getUniformPath() + UniformPathUtils.SEPARATOR
					+ containerInfo.getDeepestRelativePathWithMoreThanOneChild();
		}
		return StringUtils.stripPrefix(StringUtils.stripPrefix(fullPath, pathPrefix), UniformPathUtils.SEPARATOR);
	}
	

	/**
	 * Opens the extended-resource-info index for the given storage system and the
	 * given history option, and retrieves the extended resource information for the
	 * resources specified by the given list of uniform paths.
	 * 
	 * @param storageSystem     The storage system
	 * @param uniformPaths      The uniform paths to retrieve resource information for
	 * @param historyAccessOption      The history access option when accessing the index
	 * @return The extended resource information for each of the uniform paths
	 * @throws StorageException
	 */
	public static List<String> getExtendedResourceInfos(SchemaAwareStorageSystem storageSystem,
			List<String> uniformPaths, HistoryAccessOption historyAccessOption) throws StorageException {
		ExtendedResourceTypeIndex extendedResourceIndex = storageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		return extendedResourceIndex.getValues(uniformPaths);
	}

}
