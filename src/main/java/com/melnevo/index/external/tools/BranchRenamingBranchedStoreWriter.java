package com.melnevo.index.external.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Instances of this class are used to migrate the entries from {@link BranchedStore}s read with the {@link RawBranchCommitReadingStore}. In addition to changing the branch names in the commit names
 * kept in {@link BranchCommitInfo}s and keys this class also updates the branch names of all commit descriptors that can be found as serialized values in entries. Finally, this class validates that
 * following the commits in each branch of the new branched store a consistent linear history for each branch can be constructed.
 */
public class BranchRenamingBranchedStoreWriter {

	/** Migrated keys and values that are not yet written to the output store */
	private final Map<ByteArrayWrapper, byte[]> keyValueWriteCache = new HashMap<>();

	/** The migrated regular keys to the old reference keys stored as their values, which are updated when finishing the write */
	private final Map<ByteArrayWrapper, ByteArrayWrapper> referencesToUpdate = new HashMap<>();

	/** The old reference key (deterministic hash) to new reference key (deterministic hash mapping with updated commit names), the value contains the actual value if it is not a reference key */
	private final Map<ByteArrayWrapper, ByteArrayWrapper> oldReferencesToNewReferencesOrActualValues = new HashMap<>();

	private final IStore rawOutputStore;

	private final Map<String, String> oldToNewBranchNames;

	private final int maxCacheSize;

	private int currentCacheSize = 0;

	/**
	 * Only the values are checked for duplicates. For example, {a→x, b→x} fails, because two old
	 * branches would merge into x. The map is kept, not copied.
	 */
	public BranchRenamingBranchedStoreWriter(IStore rawOutputStore, Map<String, String> oldToNewBranchNames, int maxCacheSize) {
		Collection<String> values = oldToNewBranchNames.values();
		Set<String> uniqueValues = new HashSet<>(values);
		CCSMAssert.isTrue(values.size() == uniqueValues.size(), () -> {
			// This reports the duplicate targets that the check above counted once.
			Set<String> nonUniqueBranchesMappedTo = CollectionUtils.differenceSet(values, uniqueValues);
			return "The old to new branch names mapping must be bijective but the following branches were mapped to multiple times: " + nonUniqueBranchesMappedTo;
		});
		this.rawOutputStore = rawOutputStore;
		this.oldToNewBranchNames = oldToNewBranchNames;
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * Migrates and writes the store entry with given key and value to the output store.
	 */
	public void migrateAndWriteStoreEntry(byte[] key, byte[] value) throws StorageException {
		// The dispatch is by key prefix; commit, head and data prefixes are tested before the
		// catch-all regular case.
		if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.COMMIT_KEY_PREFIX, key)) {
            migrateCommitEntry(key, value);
        } else if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.HEAD_COMMIT_KEY_PREFIX, key)) {
            migrateHeadEntry(key, value);
        } else if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.DATA_KEY_PREFIX, key)) {
            migrateDataEntry(key, value);
        } else {
            migrateRegularEntry(key, value);
        }
		// The flush happens after the whole entry is cached, so a single entry may push the cache
		// above maxCacheSize.
		if (currentCacheSize >= maxCacheSize) {
			flushCache();
		}
	}

	/**
	 * Stores the given key and value in the cache and updates the current cache size.
	 */
	private void storeInCache(byte[] migratedKey, byte[] migratedValue) {
		// The size counts key plus value bytes. A key written twice is counted twice although the
		// map keeps only the latest value.
		currentCacheSize += migratedValue.length + migratedKey.length;
		keyValueWriteCache.put(new ByteArrayWrapper(migratedKey), migratedValue);
	}

	/**
	 * Writes the cached keys and values to the underlying raw output store by which they are persisted. Clears the cache.
	 */
	private void flushCache() throws StorageException {
		PairList<byte[], byte[]> keysAndValuesToWrite = new PairList<>();
		// The order within one put follows HashMap iteration, so it is unspecified.
		keyValueWriteCache.forEach((cachedKey, cachedValue) -> keysAndValuesToWrite.add(cachedKey.getBytes(), cachedValue));
		rawOutputStore.put(keysAndValuesToWrite);
		keyValueWriteCache.clear();
		currentCacheSize = 0;
	}

	/**
	 * Migrates entry as follows:
	 * <ul>
	 * <li>If the value is a reference, remember the fixed key and the reference for updating it when finishing the write
	 * <li>Otherwise migrate the value; if the migrated value is an actual value or a tombstone, store the fixed key and the new value into the cache
	 * <li>Otherwise store the new value under a data key for its reference and the fixed key with the reference into the cache
	 * </ul>
	 */
	private void migrateRegularEntry(byte[] key, byte[] value) throws StorageException {
		// An actual value is migrated right away. A reference value cannot be resolved until every
		// data entry has been seen, so it is deferred to finishWrite.
		if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
			byte[] migratedValue = getMigratedValue(value);
			byte[] fixedKey = fixRegularKey(key);

			// Migration can change serialized bytes so that they no longer count as an actual
			// value. They are then stored as data under a hash of the new bytes, and the key
			// points to that reference.
			if (!BranchCommitReadingStore.isActualValueOrTombStone(migratedValue)) {
				byte[] referenceKey = BranchedStoreUtils.createReferenceKey(migratedValue);
				storeInCache(BranchCommitReadingStore.dataKey(referenceKey), migratedValue);
				storeInCache(fixedKey, referenceKey);
			} else {
				storeInCache(fixedKey, migratedValue);
			}
		} else {
			// This keeps the old reference bytes. finishWrite swaps them for the new reference or
			// value if a data entry remapped them.
			referencesToUpdate.put(new ByteArrayWrapper(fixRegularKey(key)), new ByteArrayWrapper(value));
		}
	}

	/**
	 * Fixes the prefixed commit name in this key and returns the fixed key. Assumes the regular (not commit, not head, not data) nature of the key.
	 */
	private byte[] fixRegularKey(byte[] key) {
		// The split is at the first separator only, so separators inside the rest of the key are
		// left intact.
		List<byte[]> parts = ByteArrayUtils.split(key, BranchCommitReadingStore.COMMIT_KEY_SEPARATOR, 2);
		CCSMAssert.isTrue(parts.size() == 2,
				() -> "Split of regular entry key should yield two parts but got " + CollectionUtils.map(parts, ByteArrayUtils::hexDump) + " for commit key "
						+ ByteArrayUtils.hexDump(key));
		return ByteArrayUtils.concat(fixCommitName(parts.get(0)), BranchCommitReadingStore.COMMIT_KEY_SEPARATOR, parts.get(1));
	}

	/**
	 * Assumes that <code>headKey</code> is a head key, i.e. {@link BranchCommitReadingStore#isHeadCommitKey(byte[])} returns <code>true</code>.
	 * <p>
	 * Migrates entry as follows:
	 * <ul>
	 * <li>The head commit name is fixed in any case
	 * <li>If the branch name of the parsed head key is not affected by the migration keep the key
	 * <li>Otherwise construct and use a new key with the new branch name
	 * </ul>
	 */
	private void migrateHeadEntry(byte[] headKey, byte[] headCommitName) {
		String branchName = BranchedStoreUtils.extractBranchNameFromHeadKey(headKey);
		byte[] newHeadCommitName = fixCommitName(headCommitName);
		byte[] newHeadKey = headKey;
		// A branch outside the mapping keeps its original head key byte for byte.
		if (oldToNewBranchNames.containsKey(branchName)) {
			newHeadKey = BranchedStoreUtils.createHeadKey(oldToNewBranchNames.get(branchName));
		}
		storeInCache(newHeadKey, newHeadCommitName);
	}

	/**
	 * Fixes the given commit name wrt to the mapping from old to new branch names. If the input commit name is null or does not refer to one of the branches in the mapping it is returned as is.
	 */
	private byte[] fixCommitName(byte[] commitName) {
		if (commitName == null) {
			return null;
		}
		// The commit name holds a branch and a long number. Only the branch is replaced and the
		// number is kept.
		Pair<String, Long> parsedCommit = BranchedStoreUtils.parseCommitName(commitName);

		String branchName = parsedCommit.getFirst();
		if (oldToNewBranchNames.containsKey(branchName)) {
			return BranchedStoreUtils.createCommitName(oldToNewBranchNames.get(branchName), parsedCommit.getSecond());
		} else {
			return commitName;
		}
	}

    /** Fixes all commit names in the commit key and in the stored {@link BranchCommitInfo}. */
    private void migrateCommitEntry(byte[] commitKey, byte[] serializedBranchCommitInfo) throws StorageException {
        BranchCommitInfo oldBranchCommitInfo = (BranchCommitInfo) StorageUtils.deserialize(serializedBranchCommitInfo);

        // The array is fixed in place and then reused for the new info.
        byte[][] allDeltaPredecessorCommitNames = oldBranchCommitInfo.getAllDeltaPredecessorCommitNames();
        if (allDeltaPredecessorCommitNames != null) {
            for (int i = 0; i < allDeltaPredecessorCommitNames.length; i++) {
                allDeltaPredecessorCommitNames[i] = fixCommitName(allDeltaPredecessorCommitNames[i]);
            }
        }

        BranchCommitInfo fixedBranchCommitInfo = new BranchCommitInfo(fixCommitName(oldBranchCommitInfo.getCommitName()),
                fixCommitName(oldBranchCommitInfo.getParentCommitName()), allDeltaPredecessorCommitNames,
                oldBranchCommitInfo.getDepth(), oldBranchCommitInfo.getStatus());

        // The key is rebuilt from its fixed commit name, so it always agrees with the fixed info's
        // commit name.
        byte[] fixedCommitKey = BranchedStoreUtils
                .commitKey(fixCommitName(BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey)));

        storeInCache(fixedCommitKey, StorageUtils.serialize(fixedBranchCommitInfo));
    }

    /** Migrates the data value and records the mapping from its old reference to the new reference or actual value. */
    private void migrateDataEntry(byte[] dataKey, byte[] value) throws StorageException {
		// The old reference is the hash in the data key. The new value may hash differently, hence
		// the mapping.
		byte[] newValue = getMigratedValue(value);
		byte[] oldReferenceKey = BranchCommitReadingStore.extractReferenceHash(dataKey);

		// If migration turns the data into an actual value, references to it are replaced by the
		// value itself and no data entry is written.
		if (BranchCommitReadingStore.isActualValueOrTombStone(newValue)) {
			oldReferencesToNewReferencesOrActualValues.put(new ByteArrayWrapper(oldReferenceKey), new ByteArrayWrapper(newValue));
		} else {
			byte[] referenceKey = BranchedStoreUtils.createReferenceKey(newValue);
			oldReferencesToNewReferencesOrActualValues.put(new ByteArrayWrapper(oldReferenceKey), new ByteArrayWrapper(referenceKey));
			storeInCache(BranchCommitReadingStore.dataKey(referenceKey), newValue);
		}
	}

	/** Renames the branches of commit descriptors in serialized values; other values are returned unchanged. */
	private byte[] getMigratedValue(byte[] value) throws StorageException {
		try {
			// Values that are not Java serialization streams cannot contain commit descriptors and
			// pass through unchanged.
			if (!SerializedEntityParser.isSerializedObjectStream(value)) {
				return value;
			}

			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			migrateAllCommitDescriptors(entityPool, oldToNewBranchNames);
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Writes the cache and regular keys updates to the underlying raw output store by which they are persisted. Performs further validations on the updates and the resulting output store.
	 */
	public void finishWrite() throws StorageException {
		PairList<byte[], byte[]> updatedReferences = new PairList<>();

		// Cached data entries are written before the updated references that point to them.
		if (!keyValueWriteCache.isEmpty()) {
			flushCache();
		}

		referencesToUpdate.forEach((key, reference) -> {
			ByteArrayWrapper referenceToWrite = reference;
			// A reference with no recorded data entry is written unchanged.
			if (oldReferencesToNewReferencesOrActualValues.containsKey(referenceToWrite)) {
				referenceToWrite = oldReferencesToNewReferencesOrActualValues.get(reference);
			}
			updatedReferences.add(key.getBytes(), referenceToWrite.getBytes());
		});
		rawOutputStore.put(updatedReferences);

		// Validation reads the finished output store, so it must run after all writes.
		validateStore();
	}

	/**
	 * Extracts the commit descriptors from the current output store and validates that following the commits in each branch a consistent linear history for each branch can be constructed. Logs a
	 * warning if this is not the case.
	 */
	private void validateStore() throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> parentedCommitsByBranch = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawOutputStore).stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		Map<ParentedCommitDescriptor, ParentedCommitDescriptor> commitsWithBadParent = new HashMap<>();
		for (List<ParentedCommitDescriptor> commits : parentedCommitsByBranch.values()) {
			validateCommitsOnBranch(commits, commitsWithBadParent);
		}

		if (!commitsWithBadParent.isEmpty()) {
			LogManager.getLogger().warn("Encountered commits with bad parents: " + commitsWithBadParent.keySet());
		}
	}

	/**
	 * Validates that, in sorted order, each commit on the branch has its predecessor as first parent. Commits for which this does not hold are collected with their expected parent in
	 * <code>commitsWithBadParent</code>.
	 */
	private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commits, Map<ParentedCommitDescriptor, ParentedCommitDescriptor> commitsWithBadParent) {
		if (commits.isEmpty()) {
			return;
		}

		// This relies on the natural order of the descriptors to give the branch's linear
		// sequence.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commits);

		ParentedCommitDescriptor firstCommit = orderedCommits.get(0);
		// A first commit on a branch may be a root with no parent or may fork from one parent.
		CCSMAssert.isTrue(firstCommit.getParentCommits().size() <= 1,
				() -> "Expected one or zero parents for first commit on branch " + firstCommit + " but got: " + firstCommit.getParentCommits());

		ParentedCommitDescriptor currentParentCommit = firstCommit;

		for (int i = 1; i < orderedCommits.size(); i++) {
			ParentedCommitDescriptor commit = orderedCommits.get(i);
			// Later commits must not be merges; a violation fails the assertion instead of being
			// collected as a warning.
			CCSMAssert.isTrue(commit.getParentCommits().size() == 1, () -> "Expected exactly one parent for commit " + commit + " but got: " + commit.getParentCommits());

			// A mismatch is recorded with the expected parent rather than thrown. validateStore
			// only logs these.
			if (!currentParentCommit.equals(commit.getFirstParentCommit())) {
				commitsWithBadParent.put(commit, currentParentCommit);
			}

			currentParentCommit = commit;
		}
	}

	/**
	 * Modifies all instances of {@link CommitDescriptor} in <code>entityPool</code> by replacing the branch names as defined by the mapping in <code>oldToNewBranchNames</code>.
	 */
	public static void migrateAllCommitDescriptors(SerializedEntityPool entityPool, Map<String, String> oldToNewBranchNames) throws StorageException {
		if (entityPool == null) {
			return;
		}
		try {
			List<SerializedObject> commits = getSerializedObjects(entityPool, "org.solmerio.engine.index.shared.CommitDescriptor",
					"org.solmerio.engine.index.shared.ParentedCommitDescriptor", "org.solmerio.engine.index.shared.RichCommitDescriptor");

			for (SerializedObject commit : commits) {
				// The branch name field holds a pool handle, so the shared string entity is
				// renamed in place, and every descriptor that shares it changes too.
				int handle = (int) commit.getFieldValue("branchName");
				SerializedStringObject branchNameObject = entityPool.getEntity(handle, SerializedStringObject.class);
				String branchName = branchNameObject.getValue();
				if (oldToNewBranchNames.containsKey(branchName)) {
					branchNameObject.setValue(oldToNewBranchNames.get(branchName));
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static List<SerializedObject> getSerializedObjects(SerializedEntityPool entityPool, String... classes) throws IOException {
		List<SerializedObject> commits = new ArrayList<>();
		// Each concrete class is searched by exact name, so subclass instances are found only for
		// the classes listed.
		for (String aClass : classes) {
			SerializedClass commitClass = entityPool.findClass(aClass);
			commits.addAll(SerializedEntityUtils.findInstancesOf(commitClass, entityPool));
		}
		return commits;
	}

}
