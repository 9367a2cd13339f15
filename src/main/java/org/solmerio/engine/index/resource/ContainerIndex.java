package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of directories and their children (other directories and files). Uniform paths of resources
 * can easily be checked via this index. Resources are identified as either
 * <ol>
 * <li><b>unknown</b>: if resource is not known as a child of its parent container in the index,
 * <li><b>container</b>: if resource is the root or a child marked as container in its parent
 * <li><b>file</b>: if resource is a child not marked as container in its parent
 * </ol>
 *
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ContainerIndex extends SerializationBasedValueProjectIndexWithDynamicNameBase<ContainerInfo> {

	/** Index name. */
	public static final String INDEX_NAME = "dir";

	/** {@inheritDoc} */
	public ContainerIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns true if resource with given uniform path is a file.
	 */
	public boolean isFile(String uniformPath) throws StorageException {
		return getResourceType(uniformPath) == EResourceType.FILE;
	}

	/**
	 * Returns a resource type for given uniform path.
	 */
	public EResourceType getResourceType(String uniformPath) throws StorageException {
		return getResourceTypes(Collections.singletonList(uniformPath)).getSecond(0);
	}

	/**
	 * Returns resource types for given uniform paths.
	 */
	public PairList<String, EResourceType> getResourceTypes(List<String> uniformPaths)
			throws StorageException {
		PairList<String, EResourceType> result = new PairList<>();
		List<String> pathsToQueryFromIndex = new ArrayList<>();
		Map<String, Integer> originalPositionsOfPaths = new HashMap<>();

		// directly return all root-paths
		for (int i = 0; i < uniformPaths.size(); ++i) {
			String uniformPath = uniformPaths.get(i);
			// If a path occurs twice, the map keeps its last position, so both copies sort to the
			// same place.
			originalPositionsOfPaths.put(uniformPath, i);

			String cleanPath = UniformPathUtils.cleanPath(uniformPath);
			// The root, written as the separator or as an empty string, is always a container and
			// needs no index lookup.
			if (cleanPath.equals(UniformPathUtils.SEPARATOR) || cleanPath.isEmpty()) {
				result.add(uniformPath, EResourceType.CONTAINER);
				continue;
			}

			pathsToQueryFromIndex.add(uniformPath);
		}

		queryContainerIndexForPaths(pathsToQueryFromIndex, result);

		// restores the original order of the given paths
		result.sort(Comparator.comparing(pathAndType -> originalPositionsOfPaths.get(pathAndType.getFirst())));
		
		return result;

	}

	/** Queries {@link ContainerIndex} on the given uniform paths to determine their corresponding type. The results are
	 * written in the given pairList.*/
	private void queryContainerIndexForPaths(List<String> pathsToQueryFromIndex, PairList<String, EResourceType> result) throws StorageException {
		if(pathsToQueryFromIndex.isEmpty()) {
			return;
		}

		// A child's type is stored in its parent's entry, so the parents are read; for
		// "a/b/c.java" the lookup key is "a/b".
		List<String> parentPaths = CollectionUtils.map(pathsToQueryFromIndex, UniformPathUtils::getParentPath);
		
		List<ContainerInfo> infos = getValues(parentPaths);

		for (int i = 0; i < infos.size(); ++i) {
			ContainerInfo info = infos.get(i);
			String uniformPath = pathsToQueryFromIndex.get(i);
			
			// A missing parent or a parent that does not list the child both mean the path is
			// unknown to the index.
			if (info == null || info.getHash(uniformPath) == null) {
				result.add(uniformPath, EResourceType.UNKNOWN);
			} else if (info.childIsAContainer(uniformPath)) {
				result.add(uniformPath, EResourceType.CONTAINER);
			} else {
				result.add(uniformPath, EResourceType.FILE);
			}
		}
	}
}
