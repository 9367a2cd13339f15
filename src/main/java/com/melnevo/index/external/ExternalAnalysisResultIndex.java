package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores external analysis results. Each element in the index has a key made
 * of partition name and element path.
 */
@Index(name = ExternalAnalysisResultIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK,
				EStorageOption.BACKUP })
public class ExternalAnalysisResultIndex extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** Index name. */
	public static final String INDEX_NAME = "external-analysis-results";

	/** Separator to join partition and element path in a key. */
	public static final String PARTITION_SEPARATOR = "##";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/** Returns the analysis results for the given partition and paths. May contain {@code null}. */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			keys.add(makePathKey(partition, path));
		}
		// Entries come back in the order of the given paths; a path without stored results yields
		// null.
		return CollectionUtils.mapWithException(store.getWithStrings(keys),
				serialized -> (ExternalAnalysisResults) StorageUtils.deserialize(serialized));
	}

	/** Sets the analysis results for the given partition and paths. */
	public void setAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> pathToResultValues)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathToResultValues.size(); i++) {
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
					StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}
		store.putWithStrings(keysValues);
	}

	/** Returns all element paths of the given partition. */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		// Synchronized because the scan callback may be invoked from several threads.
		List<String> paths = Collections.synchronizedList(new ArrayList<>());
		// Prefix is partition plus "##", e.g. "tests##", so only that partition's keys match.
		String prefix = makePathKey(partition, "");
		store.scanKeys(StringUtils.stringToBytes(prefix), (keyBytes, valueBytes) -> {
			paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(keyBytes), prefix));
		});
		return paths;
	}

	/** Removes the analysis results for the given partition and paths. */
	public void removeElementResults(String partition, List<String> pathsToDelete) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}
		store.removeWithStrings(keys);
	}

	/**
	 * Returns the combined key for the partition/element path combination (used
	 * as key for storing in the index)
	 */
	public static String makePathKey(String partition, String elementPath) {
		return partition + ExternalAnalysisResultIndex.PARTITION_SEPARATOR + elementPath;
	}

	/**
	 * Splits the partition and element path from key created by
	 * {@link #makePathKey(String, String)}
	 */
	public static Pair<String, String> splitKey(String key) {
		// Split takes a regex, but "##" has no special characters; an element path containing "##"
		// gives more than two parts and fails the check.
		String[] components = key.split(PARTITION_SEPARATOR);
		CCSMAssert.isTrue(components.length == 2, "unknown key format: " + key);
		return new Pair<>(components[0], components[1]);
	}

	/**
	 * Loads the {@link ExternalAnalysisCommitInfo} of all already uploaded
	 * commits.
	 */
	public static List<ExternalAnalysisCommitInfo> loadCommitInfos(IStore rawStore) throws StorageException {
		// Reads the raw commit entries directly instead of through a branch view, collecting the
		// info stored under the commit key of every commit.
		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(rawStore);
		List<byte[]> commitEntryKeys = CollectionUtils.map(commitKeys,
				commitKey -> BranchCommitReadingStore.commitEntryKey(
						BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey),
						StringUtils.stringToBytes(ExternalUploadIndexBase.COMMIT_KEY)));
		List<byte[]> values = rawStore.get(commitEntryKeys);
		// Stored values may be references to deduplicated data; they are resolved before
		// deserialization.
		BranchedStoreUtils.batchResolveDeduplicationReferences(rawStore, values);
		return CollectionUtils.mapWithException(values,
				value -> (ExternalAnalysisCommitInfo) StorageUtils.deserialize(value));
	}
}
