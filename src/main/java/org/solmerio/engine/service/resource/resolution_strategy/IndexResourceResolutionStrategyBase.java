package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Offers the code and the architecture spec a facade to the platform project
 * index fitting to a resource source via uniform paths.
 */
public abstract class IndexResourceResolutionStrategyBase implements IResourceResolutionStrategy {

	/** {@inheritDoc} */
	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A new index handle is opened for every call, so results always reflect the requested
		// history access option.
		return getContainerInfoForPath(uniformPath, openIndex(historyAccessOption));
	}

	/** {@inheritDoc} */
	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The paths are passed on as plain strings in their given order, and the index answers for
		// all of them in one call.
		return openIndex(historyAccessOption).getValues(
				uniformPaths.stream().map(UniformPath::toString).collect(Collectors.toList()));
	}

	/** {@inheritDoc} */
	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(historyAccessOption).getResourceType(uniformPath.toString());
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			@SuppressWarnings("unused") boolean includeChildFullPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// includeChildFullPath is ignored here, so the keys are always whatever names the index
		// stores for the children.
		return getChildTypes(uniformPath.toString(), openIndex(historyAccessOption));
	}

	/** Opens and returns the project index this strategy is working on */
	protected abstract ContainerIndex openIndex(
			HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Returns the resource types for all resources that are child to the given
	 * path, having the names of the children as map key.
	 */
	protected Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index)
			throws StorageException {
		ContainerInfo parentInfo = index.getValue(uniformPath);
		if (parentInfo == null) {
			// An unknown parent path yields an empty map, not null, so callers can iterate over
			// the result without a check.
			return CollectionUtils.emptyMap();
		}

		// The children are copied into a list because getResourceTypes takes a list.
		return index.getResourceTypes(new ArrayList<>(parentInfo.getChildren())).toMap();
	}

	/** Resolve a given path to a container info via the given index */
	private static ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
			ContainerIndex index) throws StorageException {
		String path = uniformPath.toString();
		ContainerInfo container = index.getValue(path);
		// When requesting the root directory from an empty index, it will
		// return `null`. However, we want to provide the root directory in an
		// empty state when asked.
		if (container == null && path.isEmpty()) {
			// Only the empty root path gets this fallback. Any other missing path still returns
			// null.
			return new ContainerInfo("");
		}
		return container;
	}

}
