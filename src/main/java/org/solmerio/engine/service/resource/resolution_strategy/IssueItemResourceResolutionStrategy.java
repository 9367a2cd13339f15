package org.solmerio.engine.service.resource.resolution_strategy;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Offers the external issue index facade to the resolve functions via uniform
 * paths.
 *
 * If the path is the root path, the connectors are returned as children. If the
 * path only contains the connector id, the method returns the child resources
 * of the connector. For issue item paths and all other cases it returns null or
 * an empty map.
 *
 * IssueItem Uniform Paths for the root container is `prefix:`.
 *
 * IssueItem Uniform Paths with connector id should consist of `prefix:connector`.
 *
 * IssueItem Uniform Paths of single issues consist of
 * `prefix:connector:issueId`.
 */
public class IssueItemResourceResolutionStrategy implements IResourceResolutionStrategy {

	/** System providing access to the project indexes. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Path type used for the uniform paths of the issues */
	private final UniformPath.EType uniformPathType;

	/** Constructor */
	public IssueItemResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem,
			UniformPath.EType uniformPathType) {
		this.projectStorageSystem = projectStorageSystem;
		this.uniformPathType = uniformPathType;
	}

	/** Opens and returns the project index this strategy is working on */
	private IssueIndex openIndex() throws StorageException {
		// The issue index is opened without a history access option, which is why the
		// historyAccessOption parameters of this class go unused.
		return projectStorageSystem.openProjectIndex(IssueIndex.class, null);
	}

	/**
	 * Takes a uniform path and returns the corresponding container info. See
	 * class docs for how IssueItem paths should be composed.
	 */
	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
			@SuppressWarnings("unused") HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The uniform path is dispatched by its shape into root, connector and single-issue cases.
		// Single issues are not containers, so they yield null.
		return MelnevoIssue.MelnevoIssueId.calculateBasedOnUniformPath(uniformPath,
				it -> getRootContainerInfo(uniformPath), (it, connectorId) ->
						getConnectorContainerInfo(uniformPath, connectorId), (it, issueId) ->
						null);
	}

	/** Returns the container info for the root path */
	private ContainerInfo getRootContainerInfo(UniformPath uniformPath)
			throws StorageException {
		IssueIndex issueIndex = openIndex();
		List<@NonNull String> allConnectors = issueIndex.getAllConnectorIds();
		ContainerInfo containerInfo = new ContainerInfo(uniformPath.toString());
		for (String connector : allConnectors) {
			// Each connector id becomes a child container with an empty second argument.
			containerInfo.insertOrUpdateChildContainer(connector, "");
		}
		return containerInfo;
	}

	/** Returns the container info for the connectors issues */
	private ContainerInfo getConnectorContainerInfo(UniformPath uniformPath,
			String connectorId) throws StorageException {
		IssueIndex issueIndex = openIndex();
		ContainerInfo containerInfo = new ContainerInfo(uniformPath.toString());
		List<MelnevoIssue.MelnevoIssueId> issues = issueIndex.getAllKeysForConnector(connectorId);
		for (MelnevoIssue.MelnevoIssueId issue : issues) {
			// Each issue gets a digest of its id string, so the container's content changes
			// whenever the set of issues changes.
			containerInfo.insertOrUpdateChildElementWithHash(
					issue.computeUniformPath(uniformPathType).toString(),
					ContainerInfo.calculateContentDigest(issue.toString()));
		}
		return containerInfo;
	}

	/** Returns container info for each given issue item UniformPath */
	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The paths are resolved one by one, and the output list keeps their order. Issue paths
		// map to null entries.
		return CollectionUtils.mapWithException(uniformPaths,
				uniformPath -> getContainerInfoForPath(uniformPath, historyAccessOption));
	}

	/**
	 * Returns the resource type of the given issue item uniform path. Returns the
	 * container resource type for root and connector paths, and the file resource
	 * type for the issue item path
	 */
	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath,
			@SuppressWarnings("unused") HistoryAccessOption historyAccessOption)
			throws StorageException {
		// This only classifies the shape of the path. It never checks the index, so a path to an
		// unknown issue still yields FILE.
		return MelnevoIssue.MelnevoIssueId.calculateBasedOnUniformPath(uniformPath, it ->
						EResourceType.CONTAINER, (it, connectorId) -> EResourceType.CONTAINER,
				(it, issueId) -> EResourceType.FILE);
	}

	/**
	 * Returns the types of the child elements for a given uniform path of an issue
	 * item.
	 */
	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean includeChildFullPath, HistoryAccessOption historyAccessOption)
			throws StorageException {

		return MelnevoIssue.MelnevoIssueId.calculateBasedOnUniformPath(uniformPath,
				it -> getRootResourceInfos(uniformPath, includeChildFullPath),
				(it, connectorId) -> getConnectorChildTypes(uniformPath, connectorId, includeChildFullPath),
				(it, issueId) -> CollectionUtils.emptyMap());
	}

	/** Get the child types of the root path */
	private Map<String, EResourceType> getRootResourceInfos(UniformPath uniformPath,
			boolean includeChildFullPath) throws StorageException {
		Function<String, String> keyMapper = getKeyMapper(uniformPath, includeChildFullPath);
		// Collectors.toMap throws on duplicate keys, so connector ids must be unique.
		return openIndex().getAllConnectorIds().stream()
				.collect(Collectors.toMap(keyMapper
						, it -> EResourceType.CONTAINER));
	}

	/** Get the child types of the given connector path */
	private Map<String, EResourceType> getConnectorChildTypes(UniformPath uniformPath,
			String connectorId, boolean includeChildFullPath) throws StorageException {
		List<MelnevoIssue.MelnevoIssueId> issues = openIndex().getAllKeysForConnector(connectorId);
		// Keys are the external ids of the issues. Two issues of one connector with the same
		// external id would make toMap throw.
		return issues.stream().map(MelnevoIssue.MelnevoIssueId::getExternalId)
				.collect(Collectors.toMap(getKeyMapper(uniformPath, includeChildFullPath),
						it -> EResourceType.FILE));
	}

	/**
	 * Get the key mapper for the given uniform path and whether to include full child
	 * paths
	 *
	 * @param uniformPath          the uniform path to get the key mapper for
	 * @param includeChildFullPath whether to include full child paths
	 * @return the key mapper
	 */
	private static @NonNull
	Function<String, String> getKeyMapper(UniformPath uniformPath, boolean includeChildFullPath) {
		Function<String, String> keyMapper;
		if (includeChildFullPath) {
			// With full paths, each child name is resolved against the parent path, for example
			// "connector" under the root prefix.
			keyMapper = it -> uniformPath.resolve(RelativeUniformPath.of(it)).toString();
		} else {
			keyMapper = Function.identity();
		}
		return keyMapper;
	}

}
