package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes the container index. */
public abstract class ContainerSynchronizerBase extends ContentIndexInputProcessorBase {

	@ASolmeRioFieldParameter(parameter = "dir", attribute = "rw-index", description = "The directory/resource info index.")
	public ContainerIndex containerIndex;

	/** A cache of seen container nodes by name. Accelerates traversal. */
	protected final Map<String, ContainerInfo> containers = new HashMap<>();

	/**
	 * Cache for paths of deleted directories, to ensure that these are only
	 * deleted once.
	 */
	private final Set<String> deletedPaths = new HashSet<>();

	/**
	 * Given an uniform path this method recursively adds the ancestor paths to the
	 * given destination until the root is reached or an ancestor was already added.
	 */
	private static void insertParentContainerPaths(List<String> paths, Set<String> containerPaths) {
		// containerPaths.add returns false for a path already present, which stops the climb; its
		// ancestors were added when it first went in.
		for (String path : paths) {
			do {
				path = UniformPathUtils.getParentPath(path);
			} while (containerPaths.add(path));
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> addedOrChangedKeys = getAddedOrChangedFiles();
		List<String> contentHashes = getContentHashesForAddedOrChangedKeys(addedOrChangedKeys);

		// Ancestors are loaded before deletions and insertions, so the in-memory updates start
		// from the stored state.
		loadExistingInfo(addedOrChangedKeys);

		for (String elementPath : getDeletedKeys()) {
			// Get the deleted paths' parent container
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			// A deleted file whose parent is not in the index is skipped, but the deep path links
			// are still updated.
			ContainerInfo container = containers.get(parentPath);

			// If the parent container existed, delete the element in it
			if (container != null) {
				container.deleteChild(elementPath);

				// Delete empty containers
				deleteContainerIfEmpty(container);
			}
			// Deletions are handled before additions, so a container emptied here can be filled
			// again by an addition in the same delta.
			updateDeepPathLinks(elementPath);
		}

		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			String elementPath = addedOrChangedKeys.get(i);
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			// Hashes line up index for index with the added or changed keys.
			getOrCreateContainer(parentPath).insertOrUpdateChildElementWithHash(elementPath, contentHashes.get(i));
			updateDeepPathLinks(elementPath);
		}

		writeToIndex();

		return null;
	}

	/** Returns the uniform paths of the deleted resources. */
	protected abstract List<String> getDeletedKeys();

	/**
	 * Loads info for the ancestor containers of all added, changed or deleted
	 * paths from the index.
	 */
	protected void loadExistingInfo(List<String> addedOrChangedKeys) throws StorageException {
		Set<String> containerPaths = new HashSet<>();
		insertParentContainerPaths(addedOrChangedKeys, containerPaths);
		List<String> deletedKeys = getDeletedKeys();
		insertParentContainerPaths(deletedKeys, containerPaths);
		getLogger().info("Delta of size " + (addedOrChangedKeys.size() + deletedKeys.size()) + " caused "
				+ containerPaths.size() + " container paths.");

		for (ContainerInfo info : containerIndex.getValues(new ArrayList<>(containerPaths))) {
			if (info != null) {
				containers.put(info.getUniformPath(), info);
			}
		}
	}

	/**
	 * Returns hash values of a list of paths that were added or changed.
	 */
	protected abstract List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException;

	/** Returns the uniform paths of the added or changed files. */
	protected abstract List<String> getAddedOrChangedFiles();

	/**
	 * Retrieves the {@link ContainerInfo} for the given path or creates a new one
	 * in case this container does not exist, yet.
	 */
	protected ContainerInfo getOrCreateContainer(String path) {
		ContainerInfo info = containers.get(path);
		if (info == null) {
			info = new ContainerInfo(path);
			containers.put(path, info);
			// The empty path is the root; new containers above it are created and linked into
			// their parents all the way up.
			if (!StringUtils.isEmpty(path)) {
				String parentPath = UniformPathUtils.getParentPath(path);
				ContainerInfo parent = getOrCreateContainer(parentPath);
				// A new container starts with an empty deep path; updateDeepPathLinks fills it in
				// later.
				parent.insertOrUpdateChildContainer(path, "");
			}
		}
		return info;
	}

	/**
	 * Delete the container if it is empty (without children). Also, ensure that the
	 * parent directory has the node deleted.
	 */
	protected void deleteContainerIfEmpty(ContainerInfo container) {
		String containerPath = container.getUniformPath();
		if (container.isEmpty() && !StringUtils.isEmpty(containerPath)) {

			// Ensure that a path is only deleted once
			if (!deletedPaths.add(containerPath)) {
				return;
			}

			containers.remove(containerPath);
			String parentPath = UniformPathUtils.getParentPath(containerPath);
			// An emptied parent is removed in turn, so a chain of empty directories disappears up
			// to the root, which is never deleted.
			ContainerInfo parentContainer = containers.get(parentPath);
			if (parentContainer != null) {
				parentContainer.deleteChild(containerPath);
				deleteContainerIfEmpty(parentContainer);
			}
		}
	}

	/**
	 * Updates the deepest relative path pointers to the child with the a single
	 * child container recursively until the root is reached.
	 */
	protected void updateDeepPathLinks(String elementPath) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(elementPath);

		// While the parent path will be deleted, continue with its parent
		while (deletedPaths.contains(parentPath)) {
			parentPath = UniformPathUtils.getParentPath(parentPath);
		}

		ContainerInfo parentInfo = containers.get(parentPath);

		while (parentInfo != null) {
			// update deep path pointer
			if (parentInfo.size() != 1) {
				// A container with zero or several children stores an empty deep path, ending the
				// chain of single children at that container.
				parentInfo.setDeepestRelativePathWithMoreThanOneChild("");
			} else {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild(getSingleChildDeepPath(parentInfo));
			}

			if (StringUtils.isEmpty(parentPath)) {
				parentInfo = null;
			} else {
				String deepPath = parentInfo.getDeepestRelativePathWithMoreThanOneChild();
				// Assumes every cached non-root container has its parent cached, which
				// loadExistingInfo and getOrCreateContainer ensure.
				parentInfo = containers.get(UniformPathUtils.getParentPath(parentPath));
				// The parent records the child's new deep path; for a child "a" with deep path
				// "b/c" it holds "b/c" under "a".
				parentInfo.insertOrUpdateChildContainer(parentPath, deepPath);
				parentPath = parentInfo.getUniformPath();
			}
		}
	}

	/**
	 * For a single child container returns the relative path of the singleton path.
	 * In cases that the path represents a folder, the resulting path extends to the
	 * first descendant folder with more than one child on this way, or the first
	 * file on that way.
	 */
	private String getSingleChildDeepPath(ContainerInfo container) throws StorageException {
		// The caller passes only containers with exactly one child, so getAny returns that child.
		String childPath = CollectionUtils.getAny(container.getChildren());
		String childName = UniformPathUtils.getElementName(childPath);

		if (!container.childIsAContainer(childPath)) {
			return childName;
		}

		ContainerInfo childContainer = containers.get(childPath);
		if (childContainer == null) {
			// Child container is not cached yet, so load it from the index
			childContainer = containerIndex.getValue(childPath);
			containers.put(childPath, childContainer);
		}

		// An empty deep path means the child container does not have exactly one
		// child, so the deep path ends at the child itself
		if (StringUtils.isEmpty(childContainer.getDeepestRelativePathWithMoreThanOneChild())) {
			return childName;
		}
		return childName + UniformPathUtils.SEPARATOR + childContainer.getDeepestRelativePathWithMoreThanOneChild();
	}

	/**
	 * Write the prepared updates and deletions of the container index in the index.
	 */
	protected void writeToIndex() throws StorageException {
		// Removals are written before the values; deleted paths were already taken out of the
		// cache, so they are not written back.
		containerIndex.removeValues(new ArrayList<>(deletedPaths));
		PairList<String, ContainerInfo> newValues = new PairList<>();
		for (Map.Entry<String, ContainerInfo> entry : containers.entrySet()) {
			newValues.add(entry.getKey(), entry.getValue());
		}
		containerIndex.setValues(newValues);
		
		getLogger().info("Deleted " + deletedPaths.size() + " entries and updated " + newValues.size() + " entries");
	}

}
