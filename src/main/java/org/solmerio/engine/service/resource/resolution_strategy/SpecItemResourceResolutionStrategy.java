/*
 * Resolves container info, resource types and child types for spec item paths by reading several
 * directory indexes and combining their answers. Each public method first expands the caller's
 * history access option into a list of options through the work item expander, opens one "dir"
 * container index per option, and then queries every index for the path. Container infos found in
 * several indexes are merged child by child, resource types are combined by taking the highest
 * enum ordinal, and child type maps are unioned with later indexes overwriting earlier keys.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.WorkItemHistoryAccessOptionExpander;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resolves information for work item resources.
 */
public class SpecItemResourceResolutionStrategy implements IResourceResolutionStrategy {

	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * Turns one history access option into the list of options whose indexes must all be read.
	 */
	private final WorkItemHistoryAccessOptionExpander historyAccessOptionExpander;

	/**
	 * Method constructor.
	 */
	public SpecItemResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
		historyAccessOptionExpander = new WorkItemHistoryAccessOptionExpander(projectStorageSystem);
	}

	/**
	 * Opens the plain container index named "dir"; called once per expanded option.
	 */
	private ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(
				ContainerIndex.class, 
				"dir", 
				historyAccessOption);
	}

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Expansion is done for this single path, then the shared lookup merges across the
		// resulting indices.
		List<ContainerIndex> indices = openIndices(List.of(uniformPath), historyAccessOption);
		return getContainerInfoForPath(uniformPath, indices);
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Indices are opened once for the whole list, expanded from all given paths together, so
		// every path is looked up in the same set; results keep input order, with null where no
		// index holds a path.
		List<ContainerIndex> indices = openIndices(uniformPaths, historyAccessOption);
		List<ContainerInfo> result = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			result.add(getContainerInfoForPath(uniformPath, indices));
		}
		return result;
	}

	/**
	 * Folds values from all indices left to right; returns null when no index has an entry for the
	 * path or the list is empty.
	 */
	private static ContainerInfo getContainerInfoForPath(UniformPath uniformPath, List<ContainerIndex> indices)
			throws StorageException {
		String path = uniformPath.toString();
		ContainerInfo container = null;
		for (ContainerIndex index : indices) {
			container = mergeContainers(container, index.getValue(path));
		}
		return container;
	}

	/**
	 * Null acts as identity, so a path missing from one index leaves the other's info unchanged;
	 * otherwise a fresh info with the first one's uniform path collects the children and hashes of
	 * both, first then second.
	 */
	private static ContainerInfo mergeContainers(ContainerInfo one, ContainerInfo two) {
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}
		ContainerInfo info = new ContainerInfo(one.getUniformPath());
		for (ContainerInfo source : List.of(one, two)) {
			for (String child : source.getChildren()) {
				info.insertOrUpdateChildElementWithHash(child, source.getHash(child));
			}
			// A non-empty deepest path from the second source replaces one from the first, while
			// empty ones are skipped so they do not erase a value.
			if (!source.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
				info.setDeepestRelativePathWithMoreThanOneChild(source.getDeepestRelativePathWithMoreThanOneChild());
			}
		}
		// We know if the result node itself has more than one child
		// Even if one of the source containers has more than one child,
		// this might not be the case in the other, and thus might not be true for the
		// merged result.
		if (info.getChildren().size() > 1) {
			// Example: one source holds child a and the other child b, each possibly reporting a
			// deeper path, but the merged node has two children and is itself the branching point,
			// recorded as the empty relative path.
			info.setDeepestRelativePathWithMoreThanOneChild(StringUtils.EMPTY_STRING);
		}
		return info;
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Keeps the type with the greatest ordinal, so the result depends on the enum's
		// declaration order; with no indices it stays UNKNOWN.
		EResourceType result = EResourceType.UNKNOWN;
		for (ContainerIndex index : openIndices(List.of(uniformPath), historyAccessOption)) {
			EResourceType resourceType = index.getResourceType(uniformPath.toString());
			result = result.ordinal() < resourceType.ordinal() ? resourceType : result;
		}
		return result;
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean includeChildFullPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// Merged with putAll, so a child present in several indices keeps the type from the last
		// index in the list.
		Map<String, EResourceType> result = new HashMap<>();
		for (ContainerIndex index : openIndices(List.of(uniformPath), historyAccessOption)) {
			result.putAll(getChildTypes(uniformPath, includeChildFullPath, index));
		}
		return result;
	}

	private static Map<String, EResourceType> getChildTypes(UniformPath uniformPath, boolean includeChildFullPath,
			ContainerIndex index) throws StorageException {
		// A path missing from this index contributes no entries rather than failing.
		ContainerInfo parentInfo = index.getValue(uniformPath.toString());
		if (parentInfo == null) {
			return CollectionUtils.emptyMap();
		}
		Function<Pair<String, EResourceType>, String> keyMapper = ImmutablePair::getFirst;
		// Without full paths, keys are made relative to the parent: a child whose path is the
		// parent followed by the separator and name x is keyed as x.
		if (!includeChildFullPath) {
			keyMapper = keyMapper.andThen(
					path -> StringUtils.stripPrefix(path, uniformPath + UniformPathUtils.SEPARATOR));
		}
		// toMap throws IllegalStateException on duplicate keys, so each child must yield a
		// distinct key.
		return index.getResourceTypes(new ArrayList<>(parentInfo.getChildren())).stream()
				.collect(Collectors.toMap(keyMapper, ImmutablePair::getSecond));
	}

	private @NonNull List<ContainerIndex> openIndices(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// One option may expand into several, each opened as its own index in the order returned,
		// and that order decides which index wins in the merges above.
		List<HistoryAccessOption> historyAccessOptions = historyAccessOptionExpander
				.expandHistoryAccessOption(uniformPaths, historyAccessOption);
		return CollectionUtils.mapWithException(historyAccessOptions, this::openIndex);
	}

}
