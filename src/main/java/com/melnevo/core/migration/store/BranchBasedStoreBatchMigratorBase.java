package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A base class for migrators that work on the {@link BranchedStoreUtils} level and not simply on a per-value basis.
 * Also deduplicates re-added identical values on the fly.
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	/**
	 * Reserved commit key shared with subclasses that handle external analysis commits.
	 */
	protected static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";
	private final EStorageSystemVersion version;
	private boolean compressingStores;

	private IStore inputStore;

	private IStore outputStore;

	/** Map from original values to their migration results. Cleared after every {@link #migrate(IStore, IStore, IFactory)} call. */
	private final Map<ByteArrayWrapper, byte[]> migrationCache = new HashMap<>();

	public BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressingStores) {
		this.version = version;
		this.compressingStores = compressingStores;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// The cache holds results from the previous store pair and must not leak into this run.
		migrationCache.clear();

		inputStore = getCompressedStoreIfNeeded(input);
		outputStore = getCompressedStoreIfNeeded(output);

		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(inputStore);

		List<BranchCommitInfo> infos = new ArrayList<>();
		for (byte[] commitKey : commitKeys) {
			byte[] commitName = BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey);
			BranchCommitInfo branchInfo = BranchedStoreUtils.readCommit(commitName, inputStore);
			infos.add(branchInfo);
		}
		// Commits are processed in order of the second part of their parsed commit name, so for
		// each value the first commit that holds it does the migration and later commits reuse the
		// cache.
		infos.sort(Comparator.comparing(info -> BranchedStoreUtils.parseCommitName(info.getCommitName()).getSecond()));
		for (BranchCommitInfo branchInfo : infos) {
			migrateValuesForCommit(branchInfo);
		}
	}

	private IStore getCompressedStoreIfNeeded(IStore store) {
		if (compressingStores) {
			return new CompressingStore(store);
		}
		return store;
	}

	private void migrateValuesForCommit(BranchCommitInfo branchInfo) throws StorageException {
		byte[] commitName = branchInfo.getCommitName();

		BranchCommitInsertingStore outputStoreAsInsertingStore = new BranchCommitInsertingStore(outputStore, commitName, branchInfo.getParentCommitName());
		PairList<byte[], byte[]> migratedValues = new PairList<>();
		PairList<byte[], byte[]> deduplicatedMigratedValues = new PairList<>();
		List<byte[]> deletedKeys = new ArrayList<>();

		// Scanning with the commit prefix visits only this commit's entries; keyOffset strips that
		// prefix to get the plain key.
		byte[] commitEntryKey = BranchCommitReadingStore.commitEntryKey(commitName, null);
		int keyOffset = commitEntryKey.length;
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] originalKeyWithOffset, byte[] originalValue)
					throws StorageException {
				byte[] originalKey = Arrays.copyOfRange(originalKeyWithOffset, keyOffset, originalKeyWithOffset.length);

				if (BranchCommitReadingStore.isTombStone(originalValue)) {
					deletedKeys.add(originalKey);
					return;
				}

				ByteArrayWrapper wrappedOriginalValue = new ByteArrayWrapper(originalValue);
				// ensures that even if the same value existed in ancestor and descendant commit, the migration is only ran once
				byte[] cachedResult = migrationCache.get(wrappedOriginalValue);
				if (cachedResult != null) {
					// Deduplicated entries keep the original, unmigrated key under the commit
					// prefix; migrateKey is not applied to them.
					deduplicatedMigratedValues.add(BranchCommitReadingStore.commitEntryKey(commitName, originalKey), cachedResult);
					return;
				}

				if (shouldSkipEntry(originalKey)) {
					return;
				}

				byte[] migratedValue = migrateAndCache(originalKey, wrappedOriginalValue);
				byte[] migratedKey = migrateKey(originalKey);
				// A null result from migrateValue deletes the key in the new commit, and nothing
				// is cached for it.
				if (migratedValue == null) {
					deletedKeys.add(migratedKey);
				} else {
					migratedValues.add(migratedKey, migratedValue);
				}
			}
		};
		inputStore.scan(commitEntryKey, callback);

		// Deletions run before puts, so a key that is both removed and written ends up with the
		// new value.
		outputStoreAsInsertingStore.remove(deletedKeys);
		outputStoreAsInsertingStore.put(migratedValues);
		// deduplicated values go directly into the output store, bypassing the inserting store
		outputStore.put(deduplicatedMigratedValues);
	}

	/**
	 * Return true if this value should be skipped. Note that this will result in a key in the original commit
	 * data that is not backed by a value in this commit data, e.g. if a record is skipped that is there in the parent
	 * commit.
	 */
	protected boolean shouldSkipEntry(byte[] originalKey) {
		return false;
	}

	/** Convert the key before it is written in the new commit data */
	protected byte[] migrateKey(byte[] originalKey) {
		return originalKey;
	}

	/**
	 * Data references are resolved against the input store before migrating, so migrateValue
	 * always gets the real value.
	 */
	private byte[] migrateAndCache(byte[] originalKey, ByteArrayWrapper wrappedValue) throws StorageException {
		byte[] result = migrateValue(originalKey,
				BranchCommitReadingStore.resolveDataReference(wrappedValue.getBytes(), inputStore));
		if (result == null) {
			return null;
		}

		cacheResult(wrappedValue, result);
		return result;
	}

	/** Cache one of these:
	 * - value -> value: if the resulting value is short, or can already be the data for a reference
	 * - value -> hash:  for longer non-tombstone values */
	private void cacheResult(ByteArrayWrapper key, byte[] value) {
		// Short results are cached as they are; longer ones are cached as their SHA-1 digest,
		// which is what a later commit writes as a data reference to the same content.
		if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
			migrationCache.put(key, value);
		} else {
			migrationCache.put(key, Digester.createBinarySHA1Digest(value));
		}
	}

	/** Migrate a single value. */
	protected abstract byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException;

}
