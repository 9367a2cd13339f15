package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resolves uniform paths of one kind of resource (code, architecture, tests, issues, ...) to their container infos and
 * resource types, reading the store the resource kind is kept in.
 */
public interface IResourceResolutionStrategy {

	/** Returns the container info for the given path, or <code>null</code> if the path is unknown. */
	ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the container infos for the given paths, in the order of the paths. */
	List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the resource type of the given path. */
	EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the resource types of the children of the given path, keyed by the child's name, or by its full path if
	 * <code>includeChildFullPath</code> is set.
	 */
	Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath, boolean includeChildFullPath,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
