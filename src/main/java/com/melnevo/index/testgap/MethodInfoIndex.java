package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** An index that contains the method infos of each file, keyed by their regions. */
@Index(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodInfoIndex extends SerializationBasedValueIndexBase<MethodInfoContainer> implements IProjectIndex {

	/** The unique ID for the index. */
	public static final String INDEX_NAME = "tga-method-info";

	/**
	 * Creates a new index using the given store.
	 */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/** Returns null if the uniform path doesn't exist or had no methods. */
	public MethodInfo getMethodInfo(String uniformPath, OffsetBasedRegion region) throws StorageException {
		MethodInfoContainer container = getValue(uniformPath);
		if (container == null) {
			return null;
		}
		return container.getMethodInfo(region);
	}

	/** Returns null if the uniform path doesn't exist or had no methods. */
	public AssociatedMethodInfo getAssociatedMethodInfo(String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		MethodInfo methodInfo = getMethodInfo(uniformPath, region);
		if (methodInfo == null) {
			return null;
		}
		return new AssociatedMethodInfo(uniformPath, region, methodInfo);
	}

	/**
	 * Fetches the {@link MethodInfo} for each of the given paths and regions. An
	 * entry is null if there is no method info for its path and region.
	 * Each distinct path is read only once.
	 */
	public List<MethodInfo> getMethodInfosForExactPaths(PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		List<MethodInfo> methodInfos = new ArrayList<>();
		List<String> allUniformPaths = uniformPathsAndRegions.extractFirstList();

		// Paths are de-duplicated so each file is read once; the result still has one entry per
		// input pair, in input order, looked up through the map.
		List<String> distinctUniformPaths = allUniformPaths.stream().distinct().collect(Collectors.toList());
		List<MethodInfoContainer> values = getValues(distinctUniformPaths);
		// Relies on getValues returning one value per key in key order, so zipping pairs each
		// distinct path with its own container (null when absent).
		Map<String, MethodInfoContainer> methodInfoContainers = CollectionUtils.zipAsMap(distinctUniformPaths, values);

		for (int i = 0; i < allUniformPaths.size(); i++) {
			MethodInfoContainer methodInfoContainer = methodInfoContainers.get(allUniformPaths.get(i));

			if (methodInfoContainer != null) {
				OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
				// The container may still lack this region, so a null can be added here as well as
				// in the else branch.
				methodInfos.add(methodInfoContainer.getMethodInfo(region));
			} else {
				methodInfos.add(null);
			}
		}
		return methodInfos;
	}

	/**
	 * Returns a list of all method infos for files starting with any of the given
	 * uniform paths.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefixes(List<String> uniformPathPrefixes)
			throws StorageException {
		return getAssociatedMethodInfos(getEntriesStartingWith(uniformPathPrefixes));
	}

	/**
	 * Returns a list of all method infos for files starting with the given uniform
	 * path.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		return getMethodInfosForPathPrefixes(Collections.singletonList(uniformPathPrefix));
	}

	/** Returns the method infos for a single exact path. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPath(String uniformPath)
			throws StorageException {
		return getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath));
	}

	/**
	 * Returns the method infos for the exact uniform paths. This will load data for
	 * all method infos of each file immediately into memory, so it should be used
	 * sparingly.
	 */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPaths(List<String> uniformPaths)
			throws StorageException {
		List<MethodInfoContainer> values = getValues(uniformPaths);
		return getAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	/**
	 * Fetches the {@link MethodInfo} for each of the given paths and regions.
	 * Paths without a record in the index are skipped.
	 *
	 * @throws StorageException if a path has a record but no method is found with the given region.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		// Values are aligned by index with the input pairs, so values.get(i) belongs to pair i;
		// duplicate paths are read again here.
		List<MethodInfoContainer> values = getValues(uniformPathsAndRegions.extractFirstList());

		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndRegions.size(); i++) {

			String uniformPath = uniformPathsAndRegions.getFirst(i);
			OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
			MethodInfoContainer container = values.get(i);


			// If there is no record with the uniformPath, we ignore it and can't find a method info.
			if (container != null) {
				MethodInfo methodInfo = container.getMethodInfo(region);
				// Unlike getMethodInfosForExactPaths, a known path with an unknown region is an
				// error, not a null entry.
				if (methodInfo == null) {
					throw new StorageException("No method with region " + region + " found for " + uniformPath);
				}
				associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			}
		}

		return associatedMethodInfos;
	}

	/**
	 * Adds a method info of the given method and creates or updates entries for the given {@code uniformPath}.
	 */
	public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
			throws StorageException {
		MethodInfoContainer container = new MethodInfoContainer(
				Collections.singletonMap(region, methodInfo));
		// Merges a one-region container into any stored one instead of replacing it, so the other
		// regions of the file are kept.
		setOrMergeValue(uniformPath, container, MethodInfoContainer::merge);
	}

	/**
	 * Removes the given {@link OffsetBasedRegion}s from the entry with the {@code uniformPath}.
	 * If the last {@link OffsetBasedRegion} in this entry is removed this way, the entire entry is removed.
	 */
	public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions) throws StorageException {
		MethodInfoContainer container = getValue(uniformPath);
		if (container == null) {
			return;
		}
		// The container is changed in place and then written back or removed as a whole.
		regions.forEach(container::removeMethodInfo);
		if (container.isEmpty()) {
			// An empty container is never kept, so a present entry always has at least one method.
			removeValue(uniformPath);
		} else {
			setValue(uniformPath, container);
		}
	}

	@Override
	protected MethodInfoContainer byteArrayToValue(byte[] bytes) throws StorageException {
		return MethodInfoContainer.deserialize(bytes);
	}

	@Override
	protected byte[] valueToByteArray(MethodInfoContainer value) throws StorageException {
		return MethodInfoContainer.serialize(value);
	}

	private static List<AssociatedMethodInfo> getAssociatedMethodInfos(
			PairList<String, MethodInfoContainer> containers) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (Pair<String, MethodInfoContainer> container : containers) {
			// Paths without a stored container contribute nothing rather than a null entry.
			if (container.getSecond() == null) {
				continue;
			}
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
				associatedMethodInfos
						.add(new AssociatedMethodInfo(container.getFirst(), entry.getKey(), entry.getValue()));
			}
		}
		return associatedMethodInfos;
	}

	/** Constructs the index key from the given path and region. */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		// Example: path "a/B.java" with region 10 to 42 gives "a/B.java#!#10#!#42".
		return uniformPath + "#!#" + region.getStart() + "#!#" + region.getEnd();
	}

	/** Extracts the region from a key. */
	public static OffsetBasedRegion getRegion(String key) {
		// Assumes the key has the form built by makeKeyFromPathAndRegion and that the path holds
		// no separator; otherwise the indices below pick the wrong parts.
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key);
		return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	/** Extracts the uniform path from a key. */
	public static String getUniformPath(String key) {
		// Limit 2 keeps everything after the first separator in the second part, so only the first
		// part is the path.
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
	}

	/** Extracts the uniform path and region from a key. */
	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegion(String key) {
		return new Pair<>(getUniformPath(key), getRegion(key));
	}

	/** Loads all methods into memory. */
	public List<AssociatedMethodInfo> loadAllMethods() throws StorageException {
		// The empty prefix matches every path, so this reads the whole index into memory.
		return getMethodInfosForPathPrefix("");
	}
}
