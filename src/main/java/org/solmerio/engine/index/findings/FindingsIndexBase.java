package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for indexes storing findings per partition and uniform path.
 */
public abstract class FindingsIndexBase extends PartitionedIndexBase<ArrayList<IndexFinding>> {

	/** Ctor. */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Sets findings for the given element. The location is checked to match the given uniform path. References to other
	 * resources are ignored and overwritten.
	 *
	 * @throws AssertionException
	 *             if any finding is in a different resource.
	 */
	public void setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings,
			FindingsSchema findingsSchema) throws StorageException {
		// The check runs before writing, so a failing assertion leaves the stored entry untouched.
		checkValidLocation(uniformPath, findings);
		// With a null schema, the caller's list is sorted in place before serialization.
		store.putWithString(makeKey(partition, uniformPath), StorageUtils.serialize(adaptFindings(findings,
				findingsSchema)));
	}

	/**
	 * Sets multiple findings associated with the given partition. The location is checked to match the given uniform
	 * path for each listed finding list associated with the partition. References to other resources are ignored and
	 * overwritten.
	 *
	 * @throws AssertionException
	 *             if any finding is in a different resource.
	 */
	// @formatter:off
	public void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> findings,
			FindingsSchema findingsSchema) throws StorageException {
	// @formatter:on

		PairList<String, byte[]> values = new PairList<>();
		// The whole batch is checked and serialized before the single store call, so a failing
		// assertion writes nothing.
		for (int i = 0; i < findings.size(); i++) {
			String uniformPath = findings.getFirst(i);
			checkValidLocation(uniformPath, findings.getSecond(i));

			values.add(makeKey(partition, uniformPath), StorageUtils.serialize(adaptFindings(findings.getSecond(i),
					findingsSchema)));
		}
		store.putWithStrings(values);
	}

	/**
	 * Sets multiple findings associated with the given partition. The location is checked to match the given uniform
	 * path for each listed finding list associated with a partition. References to other resources are ignored and
	 * overwritten.
	 *
	 * @throws AssertionException
	 *             if any finding is in a different resource.
	 */
	// @formatter:off
	public void setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartiton,
	// @formatter:on
			FindingsSchema findingsSchema) throws StorageException {

		// As in the list variant, all entries across all partitions are checked first and written
		// with one store call.
		PairList<String, byte[]> values = new PairList<>();
		for (Map.Entry<String, Map<String, ArrayList<IndexFinding>>> entry : findingsWithPartiton.entrySet()) {
			String partition = entry.getKey();
			Map<String, ArrayList<IndexFinding>> findings = entry.getValue();

			for (Map.Entry<String, ArrayList<IndexFinding>> findingsPerElement : findings.entrySet()) {
				String uniformPath = findingsPerElement.getKey();
				checkValidLocation(uniformPath, findingsPerElement.getValue());

				values.add(makeKey(partition, uniformPath),
						StorageUtils.serialize(adaptFindings(findingsPerElement.getValue(), findingsSchema)));
			}
		}
		store.putWithStrings(values);
	}

	/**
	 * Every finding must lie in the resource under whose path it is stored. An empty list always
	 * passes.
	 */
	private static void checkValidLocation(String uniformPath, Collection<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			CCSMAssert.isTrue(uniformPath.equals(finding.getLocation().getUniformPath()),
					"Expected location of finding to be " + uniformPath + ", but was: "
							+ finding.getLocation().getUniformPath());
		}
	}

	/**
	 * Adapts the given findings to the given schema and sorts them. If the schema is null, the given list is only
	 * sorted and returned. If a type of finding is not in the schema, it is removed.
	 */
	private static ArrayList<IndexFinding> adaptFindings(ArrayList<IndexFinding> findings,
			FindingsSchema findingsSchema) {

		// Without a schema, the caller's list is sorted in place and returned as the same object.
		if (findingsSchema == null) {
			Collections.sort(findings, IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
			return findings;
		}

		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			IndexFinding adaptedFinding = findingsSchema.adaptFinding(finding);
			// adaptFinding returns null for types missing from the schema or switched off, and
			// those are dropped.
			if (adaptedFinding != null) {
				result.add(adaptedFinding);
			}
		}
		// Sorting with the stable comparator gives a deterministic stored order.
		Collections.sort(result, IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		return result;
	}

	/** Removes the findings of the given uniform paths in the partition from the index. */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Removes the findings of the given uniform paths in all partitions of the index. */
	public void removeInfosForFilesForAllPartitions(List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : getPartitions()) {
			keys.addAll(makeKeys(partition, uniformPaths));
		}
		store.removeWithStrings(keys);
	}

	/** Removes all findings for the given partitions. */
	public void removeFindings(List<String> partitions) throws StorageException {
		List<byte[]> prefixes = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			// "#!#" separates the partition from the uniform path in the keys
			prefixes.add(StringUtils.stringToBytes(partition + "#!#"));
		}

		// Keys are first collected by the scan and then removed in one call.
		List<byte[]> keys = new ArrayList<>();
		store.scan(prefixes, new KeyCollectingCallback(keys));
		store.remove(keys);
	}

	/** Returns the findings for all partitions. */
	public PairList<String, ArrayList<IndexFinding>> getAllFindings() throws StorageException {
		// An empty prefix scans every key of this index.
		return getEntriesWithPrefix("");
	}

	/** Returns the findings for all elements with a prefix, keyed by their uniform path. */
	private PairList<String, ArrayList<IndexFinding>> getEntriesWithPrefix(String prefix) throws StorageException {
		// @formatter:off
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		// @formatter:on

		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new ExceptionHandlingKeyValueCallbackBase() {
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String keyAsString = StringUtils.bytesToString(key);
				// With a limit of 2, only the first "#!#" splits, and parts[1] is the uniform
				// path. For example, "p#!#a/b" gives "a/b". The partition is dropped, so the same
				// path from two partitions appears twice.
				String[] parts = keyAsString.split("#!#", 2);
				// Keys without a partition (such as the record of the used partitions) hold no findings.
				if (parts.length < 2) {
					return;
				}
				// The shared list is guarded in case the store invokes the callback concurrently.
				synchronized (findings) {
					findings.add(parts[1], byteArrayToValue(value));
				}
			}
		};
		store.scan(StringUtils.stringToBytes(prefix), callbackWrapper);
		// A StorageException raised inside the callback is rethrown only after the scan has
		// finished.
		callbackWrapper.throwCaughtException();

		return findings;
	}

	/** Returns the findings for the given uniform path. */
	public ArrayList<IndexFinding> getFindings(String partition, String uniformPath) throws StorageException {
		return byteArrayToValue(store.getWithString(makeKey(partition, uniformPath)));
	}

	/**
	 * Returns all findings in the given partition, if any. It is not guaranteed that the partition was ever present in
	 * the store.
	 */
	public PairList<String, ArrayList<IndexFinding>> getFindingsInPartition(String partition) throws StorageException {
		// An empty uniform path gives the key prefix shared by all entries of this partition.
		return getEntriesWithPrefix(makeKey(partition, ""));
	}

	/**
	 * Returns findings for the given uniform paths. The ordering of the returned findings is the same as the ordering
	 * of the provided uniform paths.
	 */
	public List<ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		List<ArrayList<IndexFinding>> result = new ArrayList<>();
		// One result entry per requested path, in the same order as the request.
		for (byte[] value : store.getWithStrings(makeKeys(partition, uniformPaths))) {
			result.add(byteArrayToValue(value));
		}
		return result;
	}

	/**
	 * Converts the contents of a byte array to the index value type, which is an array list.
	 * <p>
	 * Any {@link StorageException} that occurs during deserialization of the provided byte array is propagated.
	 */
	private static ArrayList<IndexFinding> byteArrayToValue(byte[] bytes) throws StorageException {
		return StorageUtils.<ArrayList<IndexFinding>> deserialize(bytes);
	}

	/**
	 * Returns findings for the given uniform paths. The ordering of the returned findings is the same as the ordering
	 * of the provided uniform paths.
	 */
	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition, List<UniformPath> uniformPaths)
			throws StorageException {

		// Converts the paths to strings and delegates, so the ordering guarantee is the same.
		return getFindings(partition, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

}
