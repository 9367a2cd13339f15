package org.solmerio.engine.service.resource.resolution_strategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Implementation of {@link IResourceResolutionStrategy} which uses a key-value
 * index providing query names as keys.
 *
 * Query names consist of slash-separated parts. Values are
 * {@link StoredQueryDescriptor}s. This way queries may be organized into a
 * tree-like structure, which is reflected on resource level.
 *
 * In detail, {@link #getContainerInfosForPaths(List, HistoryAccessOption)} and
 * {@link #getResourceTypeForPath(UniformPath, HistoryAccessOption)} delegate to
 * an index, which provides query names as keys. For implementing
 * {@link #getResourceChildTypesForPath(UniformPath, boolean, HistoryAccessOption)}
 * keys are grouped and the child structure is determined.
 *
 * Root is represented by {@link #getPathPrefix()} and is of resource type
 * {@link EResourceType#CONTAINER} if query names are given (non-empty index) and
 * {@link EResourceType#UNKNOWN} otherwise.
 */
public abstract class IssueQueryResourceResolutionStrategyBase implements IResourceResolutionStrategy {

	/** {@inheritDoc} */
	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getContainerInfoForPath(uniformPath.toString(), openIndex());
	}

	/** {@inheritDoc} */
	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<ContainerInfo> containerInfos = new ArrayList<>();
		for (UniformPath uniformPath : uniformPaths) {
			// A null history access option is passed on; it is never read, because openIndex takes
			// no such option.
			containerInfos.add(getContainerInfoForPath(uniformPath, null));
		}
		return containerInfos;
	}

	/** {@inheritDoc} */
	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getResourceTypeForPath(uniformPath.toString(), openIndex());
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean includeChildFullPath, HistoryAccessOption historyAccessOption) throws StorageException {
		return getChildResourceTypesForPath(uniformPath.toString(), includeChildFullPath, openIndex());
	}

	/** Returns the container info for the given path using the given index. */
	private <T extends Serializable> ContainerInfo getContainerInfoForPath(String path,
			SerializationBasedValueIndexBase<T> index) throws StorageException {
		Set<String> names = getNamesForPath(path, index);

		// A path with no names, or whose only name is the path itself, is a single query or
		// nothing, and neither is a container.
		if (isEmptyOrContainsExactly(names, path)) {
			// Not a container, either because no query names available or only
			// contains path itself
			return null;
		}

		// Names are grouped by their first segment below the path. For path "p:/a" and names
		// "p:/a/b/c" and "p:/a/b/d", both fall into group "b".
		Map<String, List<String>> grouped = names.stream().collect(
				Collectors.groupingBy(name -> extractRelativePlainName(path, name)));

		ContainerInfo container = new ContainerInfo(path);
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			appendContainerEntry(entry.getKey(), entry.getValue(), path, container);
		}

		return container;
	}

	/** Returns the resource type for the given path using the given index. */
	private <T extends Serializable> EResourceType getResourceTypeForPath(String path,
			SerializationBasedValueIndexBase<T> index) throws StorageException {
		if (getPathPrefix().equals(path)) {
			// Root path!
			if (index.getAllKeys().isEmpty()) {
				return EResourceType.UNKNOWN;
			} else {
				return EResourceType.CONTAINER;
			}
		}

		Set<String> names = getNamesForPath(path, index);
		if (names.isEmpty()) {
			return EResourceType.UNKNOWN;
		} else if (names.size() == 1 && names.contains(path)) {
			return EResourceType.FILE;
		} else {
			return EResourceType.CONTAINER;
		}
	}

	/**
	 * Returns the resource types for all resources that are child to the given path,
	 * having the resource names as map key.
	 */
	private <T extends Serializable> Map<String, EResourceType> getChildResourceTypesForPath(String path,
			boolean includeChildFullPath, SerializationBasedValueIndexBase<T> index) throws StorageException {
		Set<String> queryNames = getNamesForPath(path, index);

		if (isEmptyOrContainsExactly(queryNames, path)) {
			// Handle resources that are not containers.
			return Collections.emptyMap();
		}

		Map<String, List<String>> groupedByPlainName = queryNames.stream().collect(
				Collectors.groupingBy(name -> extractRelativePlainName(path, name)));

		Map<String, EResourceType> result = new HashMap<>();
		for (Map.Entry<String, List<String>> plainNameWithPaths : groupedByPlainName.entrySet()) {
			String elementPath = path + UniformPathUtils.SEPARATOR + plainNameWithPaths.getKey();
			List<String> pathsForPlainName = plainNameWithPaths.getValue();
			EResourceType resourceType = EResourceType.CONTAINER;
			// A child is a FILE only when its group holds exactly its own full path. Any deeper
			// names make it a container.
			if (pathsForPlainName.size() == 1 && elementPath.equals(pathsForPlainName.get(0))) {
				resourceType = EResourceType.FILE;
			}
			result.put(determineCorrectEntryName(elementPath, path, includeChildFullPath), resourceType);
		}

		return result;
	}

	/** Returns the names stored for the given path using the given index. */
	private <T extends Serializable> Set<String> getNamesForPath(String path, SerializationBasedValueIndexBase<T> index)
			throws StorageException {
		String pathPrefix = getPathPrefix();
		String pathPrefixWithSeparator = getPathPrefixWithSeparator();
		if (pathPrefix.equals(path)) {
			// Handle root
			path = pathPrefixWithSeparator;
		}

		if (!path.startsWith(pathPrefixWithSeparator)) {
			// Illegal path.
			return Collections.emptySet();
		}

		String pathWithSlash = StringUtils.stripPrefix(path, pathPrefixWithSeparator);
		if (!pathWithSlash.isEmpty()) {
			// A trailing separator keeps "a" from matching keys such as "ab/x". The root stays
			// empty so that it matches all keys.
			pathWithSlash = StringUtils.ensureEndsWith(pathWithSlash, UniformPathUtils.SEPARATOR);
		}

		List<String> keys = index.getKeysStartingWith(pathWithSlash);
		// Index keys are stored without the prefix, so it is added back here to compare names with
		// full paths.
		Set<String> names = keys.stream().map(key -> pathPrefixWithSeparator + key).collect(Collectors.toSet());

		if (names.isEmpty()) {
			// Get query potentially not having nested queries (containers).
			if (!path.equals(pathPrefixWithSeparator)) {
				// With no nested keys, the path can still be a single stored query. Its key is the
				// relative path without the trailing separator.
				if (index.getValue(StringUtils.stripSuffix(pathWithSlash, UniformPathUtils.SEPARATOR)) != null) {
					return Collections.singleton(path);
				}
			}

			// Neither query nor container.
			return Collections.emptySet();
		}

		return names;
	}

	/** Opens and returns the index providing query names as keys. */
	protected abstract SerializationBasedValueIndexBase<StoredQueryDescriptor> openIndex() throws StorageException;

	/** Returns the path prefix of this strategy. */
	protected abstract String getPathPrefix();

	/** Returns {@link #getPathPrefix()} with trailing '/'. */
	private String getPathPrefixWithSeparator() {
		return getPathPrefix() + UniformPathUtils.SEPARATOR;
	}

	/**
	 * Returns the correct entry name, based on whether full child paths are
	 * requested.
	 */
	private static String determineCorrectEntryName(String fullEntryName, String queryPath,
			boolean includeChildFullPath) {
		if (includeChildFullPath) {
			return fullEntryName;
		}

		return stripOffQueryPathAndSeparator(fullEntryName, queryPath);
	}

	/** Returns true if the given names are empty or only the path itself. */
	private static boolean isEmptyOrContainsExactly(Set<String> names, String path) {
		return names.isEmpty() || names.size() == 1 && names.contains(path);
	}

	/**
	 * Appends the given entry to the container info, which either is of the
	 * container or file type.
	 */
	private static void appendContainerEntry(String name, List<String> childNames, String path,
			ContainerInfo container) {
		String fullPath = path + UniformPathUtils.SEPARATOR + name;
		if (childNames.size() == 1 && childNames.contains(fullPath)) {
			// This element is a file. Use constant ("1") as dummy hash, making
			// sure the digest equals across all users.
			container.insertOrUpdateChildElementWithHash(fullPath, "1");
		} else {
			// Strip common prefix from all child names.
			container.insertOrUpdateChildContainer(fullPath, determineCommonPrefix(childNames,
					fullPath + UniformPathUtils.SEPARATOR));
		}
	}

	/** Returns the longest common prefix for the given child names. */
	private static String determineCommonPrefix(List<String> childNames, String commonPrefix) {
		Set<String> reduced = childNames.stream().map(name -> StringUtils.stripPrefix(name, commonPrefix))
				.collect(Collectors.toSet());
		// Segments are dropped from the end until all names agree. For "x/y" and "x/z" this gives
		// "x".
		while (reduced.size() > 1) {
			reduced = reduced.stream().map(UniformPathUtils::getParentPath).collect(Collectors.toSet());
		}

		// One element is left in the set at this point, so any element is the shared prefix.
		return CollectionUtils.getAny(reduced);
	}

	/**
	 * Extracts the relative plain name, which will be used for grouping paths into
	 * groups. The relative plain name includes the path from the given query path.
	 */
	private static String extractRelativePlainName(String queryPath, String name) {
		// extractProject takes the first segment of the remaining relative name, for example "b"
		// from "b/c".
		return UniformPathUtils.extractProject(stripOffQueryPathAndSeparator(name, queryPath));
	}

	/** Strips off the given query path and the separator from the given name. */
	private static String stripOffQueryPathAndSeparator(String name, String queryPath) {
		String adjustedName = name;
		adjustedName = StringUtils.stripPrefix(adjustedName, queryPath);
		// The separator is stripped only after the query path, so "p:/a/b" relative to "p:/a"
		// gives "b".
		adjustedName = StringUtils.stripPrefix(adjustedName, UniformPathUtils.SEPARATOR);
		return adjustedName;
	}

}
