package com.melnevo.index.testcoverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes that store coverage per partition (upload) and file. The key of an entry
 * is made of the partition and the uniform path of the file (see
 * {@link PartitionIndexBase#makeKey(String, String)}); the index records which partitions it holds.
 *
 * @param <T>
 *            the type of the coverage information
 */
public abstract class CoverageIndexBase<T extends Serializable> extends PartitionIndexBase implements IProjectIndex {

	/** Constructor. */
	protected CoverageIndexBase(IStore store) {
		super(store);
	}

	/** Stores the coverage of the files in the partition, replacing earlier coverage. */
	public void setCoverageInfos(String partition, PairList<String, T> pathsAndCoverage) throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (int i = 0; i < pathsAndCoverage.size(); i++) {
			keysAndValues.add(makeKey(partition, pathsAndCoverage.getFirst(i)),
					StorageUtils.serialize(pathsAndCoverage.getSecond(i)));
		}
		store.putWithStrings(keysAndValues);
		addPartition(partition);
	}

	/** Stores the coverage given per partition and file, replacing earlier coverage. */
	public void setCoverageInfos(Map<String, Map<String, T>> coverageByPartitionAndPath) throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (Map.Entry<String, Map<String, T>> partitionEntry : coverageByPartitionAndPath.entrySet()) {
			for (Map.Entry<String, T> pathEntry : partitionEntry.getValue().entrySet()) {
				keysAndValues.add(makeKey(partitionEntry.getKey(), pathEntry.getKey()),
						StorageUtils.serialize(pathEntry.getValue()));
			}
		}
		store.putWithStrings(keysAndValues);
		addPartitions(new HashSet<>(coverageByPartitionAndPath.keySet()));
	}

	/**
	 * Returns the coverage of the files in the partition, in the order of the paths;
	 * <code>null</code> for files without coverage.
	 */
	public List<T> getCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/**
	 * Returns the coverage of the files in each of the partitions: for each partition a map from
	 * path to coverage, holding only the files with coverage.
	 */
	public Map<String, Map<String, T>> getCoverageInfos(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		Map<String, Map<String, T>> result = new HashMap<>();
		for (String partition : partitions) {
			List<T> infos = getCoverageInfos(partition, uniformPaths);
			Map<String, T> infosByPath = new HashMap<>();
			for (int i = 0; i < uniformPaths.size(); i++) {
				if (infos.get(i) != null) {
					infosByPath.put(uniformPaths.get(i), infos.get(i));
				}
			}
			result.put(partition, infosByPath);
		}
		return result;
	}

	/**
	 * Returns the coverage of the file in each of the partitions, in the order of the partitions;
	 * <code>null</code> where a partition has no coverage for the file.
	 */
	public List<T> getAllCoverageForFile(List<String> partitions, String uniformPath) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Returns the coverage of the file in all partitions that have coverage for it. */
	public List<T> getAllCoverageForFile(String uniformPath) throws StorageException {
		List<T> result = new ArrayList<>();
		for (T info : getAllCoverageForFile(getPartitions(), uniformPath)) {
			if (info != null) {
				result.add(info);
			}
		}
		return result;
	}

	/** Removes the coverage of the files in the partition. */
	public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Removes the coverage of the files in all partitions. */
	public void removeInfosForFilesForAllPartitions(List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : getPartitions()) {
			keys.addAll(makeKeys(partition, uniformPaths));
		}
		store.removeWithStrings(keys);
	}

	/** Returns the partition and path of a (not abbreviated) key of this index. */
	protected static PartitionAndPath convertKeyToPartitionAndPath(String rawKey) {
		return new PartitionAndPath(splitKey(rawKey));
	}
}
