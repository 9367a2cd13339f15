package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Read-only view of the state of a store at one commit of the {@link CommitLayeringBranchingLayer}. Each commit only
 * holds the entries written in it (its layer); the state at the commit is the combination of its own layer and the
 * layers of its delta predecessors, where the newest layer that contains a key wins. A key removed in a commit is
 * marked by a tomb stone.
 * <p>
 * Values shorter than {@link #REFERENCE_KEY_LENGTH} (and tomb stones) are stored directly in the layer. Longer values
 * are stored once in a data entry and the layer holds their reference key (see
 * {@link CommitLayeringBranchingLayer#createReferenceKey(byte[])}), so equal values of several commits are stored only
 * once.
 */
public class BranchCommitReadingStore extends StoreBase {

	/** Length of the reference keys of deduplicated values. Shorter values are stored directly. */
	private static final int REFERENCE_KEY_LENGTH = 20;

	/** The value marking a key as removed in a commit. */
	/* package */ static final byte[] TOMB_STONE_MARKER = StringUtils.stringToBytes("#-#TOMB-STONE#-#");

	/** The plain layout (see {@link #commitEntryKey(byte[], byte[])}). */
	private static final PlainCommitLayeringDataLayout PLAIN_LAYOUT = new PlainCommitLayeringDataLayout();

	/** Prefix of the keys of the commit infos in the {@link PlainCommitLayeringDataLayout}. */
	public static final byte[] COMMIT_KEY_PREFIX = PLAIN_LAYOUT.createCommitInfoKey(new byte[0]);

	/** Prefix of the keys of the branch heads in the {@link PlainCommitLayeringDataLayout}. */
	public static final byte[] HEAD_COMMIT_KEY_PREFIX = PLAIN_LAYOUT.createBranchHeadKey("");

	/** Prefix of the keys of the deduplicated values in the {@link PlainCommitLayeringDataLayout}. */
	public static final byte[] DATA_KEY_PREFIX = PLAIN_LAYOUT.createDataKey(new byte[0]);

	/**
	 * Separator of commit name and key in the keys of the commit entries in the {@link PlainCommitLayeringDataLayout}
	 * (see {@link #commitEntryKey(byte[], byte[])}).
	 */
	public static final byte[] COMMIT_KEY_SEPARATOR = PLAIN_LAYOUT.createCommitEntryKey(new byte[0], null);

	/** The compact layout (see {@link #resolveDataReference(byte[], IStore)}). */
	private static final CompactCommitLayeringDataLayout COMPACT_LAYOUT = new CompactCommitLayeringDataLayout();

	/** The underlying store holding all commits. */
	protected final IStore store;

	/** The layout of the underlying store. */
	protected final ICommitLayeringDataLayout dataLayout;

	/** The commit read. */
	private final IBranchCommitInfo commitInfo;

	/** The names (for data keys) of the layers visible at the commit, newest first. */
	private final List<byte[]> layers = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @throws StorageException
	 *             if the commit does not exist.
	 */
	public BranchCommitReadingStore(IStore store, ICommitLayeringDataLayout dataLayout, byte[] commitName)
			throws StorageException {
		this.store = store;
		this.dataLayout = dataLayout;
		IBranchCommitInfo info = dataLayout.deserializeCommitInfo(store.get(dataLayout.createCommitInfoKey(commitName)));
		if (info == null) {
			throw new StorageException("Commit " + StringUtils.encodeAsHex(commitName) + " does not exist!");
		}
		this.commitInfo = info;
		layers.add(info.getCommitNameForDataKeys());
		byte[][] predecessors = info.getAllDeltaPredecessorCommitNamesForDataKeys();
		if (predecessors != null) {
			layers.addAll(Arrays.asList(predecessors));
		}
	}

	/**
	 * Constructor for the commit with the given name of the given raw branched store, whose layout is determined from
	 * its content (see {@link BranchedStoreUtils#determineDataLayout(IStore)}).
	 *
	 * @throws StorageException
	 *             if the commit does not exist.
	 */
	public BranchCommitReadingStore(IStore store, byte[] commitName) throws StorageException {
		this(store, BranchedStoreUtils.determineDataLayout(store), commitName);
	}

	/** Returns the commit read by this store. */
	protected IBranchCommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns whether the given stored value is a tomb stone. */
	public static boolean isTombStone(byte @Nullable [] value) {
		return Arrays.equals(value, TOMB_STONE_MARKER);
	}

	/**
	 * Returns whether the given value is stored directly in a commit layer (an actual value or a tomb stone) rather
	 * than deduplicated via a reference key. {@code null} (no entry) counts as direct.
	 */
	public static boolean isActualValueOrTombStone(byte @Nullable [] value) {
		return value == null || value.length < REFERENCE_KEY_LENGTH;
	}

	/**
	 * Returns the key under which the entry with the given key is stored in the layer of the commit with the given name
	 * in the {@link PlainCommitLayeringDataLayout} (the layout of stores with the backup option and of the stores
	 * written by storage migrations). Without a key, the prefix of all entries of the commit is returned.
	 */
	public static byte[] commitEntryKey(byte[] commitName, byte @Nullable [] key) {
		return PLAIN_LAYOUT.createCommitEntryKey(commitName, key);
	}

	/**
	 * Returns the key of the deduplicated value with the given reference key (see
	 * {@link CommitLayeringBranchingLayer#createReferenceKey(byte[])}) in the {@link PlainCommitLayeringDataLayout}.
	 */
	public static byte[] dataKey(byte[] referenceKey) {
		return PLAIN_LAYOUT.createDataKey(referenceKey);
	}

	/** Returns the reference key of the deduplicated value stored under the given key (see {@link #dataKey(byte[])}). */
	public static byte[] extractReferenceHash(byte[] dataKey) {
		return PLAIN_LAYOUT.extractReferenceHash(dataKey);
	}

	/**
	 * Returns the value that the given value stored in a commit layer stands for: the value itself if it is stored
	 * directly (see {@link #isActualValueOrTombStone(byte[])}), otherwise the deduplicated value it references in the
	 * given raw branched store (in any layout).
	 *
	 * @throws StorageException
	 *             if the referenced value does not exist.
	 */
	public static byte @Nullable [] resolveDataReference(byte @Nullable [] value, IStore rawStore)
			throws StorageException {
		if (isActualValueOrTombStone(value)) {
			return value;
		}
		List<byte[]> dataValues = rawStore
				.get(List.of(PLAIN_LAYOUT.createDataKey(value), COMPACT_LAYOUT.createDataKey(value)));
		for (byte[] dataValue : dataValues) {
			if (dataValue != null) {
				return dataValue;
			}
		}
		throw new StorageException("Missing data entry for reference " + StringUtils.encodeAsHex(value) + "!");
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return get(List.of(key)).get(0);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte[]> layerKeys = new ArrayList<>(keys.size() * layers.size());
		for (byte[] key : keys) {
			for (byte[] layer : layers) {
				layerKeys.add(dataLayout.createCommitEntryKey(layer, key));
			}
		}
		List<byte[]> layerValues = store.get(layerKeys);

		List<byte[]> result = new ArrayList<>(keys.size());
		List<Integer> referenceIndexes = new ArrayList<>();
		List<byte[]> dataKeys = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = findNewestLayerValue(layerValues, i * layers.size());
			if (isTombStone(value)) {
				value = null;
			} else if (!isActualValueOrTombStone(value)) {
				referenceIndexes.add(i);
				dataKeys.add(dataLayout.createDataKey(value));
			}
			result.add(value);
		}

		List<byte[]> dataValues = loadDataValues(dataKeys);
		for (int i = 0; i < referenceIndexes.size(); i++) {
			result.set(referenceIndexes.get(i), dataValues.get(i));
		}
		return result;
	}

	/** Returns the first non-null value of the layers of one key, starting at the given offset. */
	private byte @Nullable [] findNewestLayerValue(List<byte[]> layerValues, int offset) {
		for (int layer = 0; layer < layers.size(); layer++) {
			byte[] value = layerValues.get(offset + layer);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** Loads the values of the given data keys, failing if one is missing. */
	private List<byte[]> loadDataValues(List<byte[]> dataKeys) throws StorageException {
		if (dataKeys.isEmpty()) {
			return dataKeys;
		}
		List<byte[]> dataValues = store.get(dataKeys);
		for (int i = 0; i < dataValues.size(); i++) {
			if (dataValues.get(i) == null) {
				throw new StorageException("Missing data entry for reference "
						+ StringUtils.encodeAsHex(dataLayout.extractReferenceHash(dataKeys.get(i))) + "!");
			}
		}
		return dataValues;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scanLayers(beginKey, endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		if (beginKey == null) {
			beginKey = ByteArrayUtils.EMPTY_ARRAY;
		}
		scanLayers(beginKey, endKey, callback, false);
	}

	/**
	 * Scans the key range in all layers and reports the merged entries (sorted, newest layer wins, without removed
	 * keys). The values are always read, as they are needed to recognize tomb stones.
	 */
	private void scanLayers(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback,
			boolean withValues) throws StorageException {
		CommitLayerMerger merger = new CommitLayerMerger(layers.size(), withValues);
		for (int i = 0; i < layers.size(); i++) {
			byte[] layerPrefix = dataLayout.createCommitEntryKey(layers.get(i), null);
			byte[] layerBeginKey = dataLayout.createCommitEntryKey(layers.get(i), beginKey);
			byte[] layerEndKey;
			if (endKey == null) {
				layerEndKey = StorageUtils.generatePrefixEndKey(layerPrefix);
			} else {
				layerEndKey = dataLayout.createCommitEntryKey(layers.get(i), endKey);
			}
			int layerIndex = i;
			store.scan(layerBeginKey, layerEndKey, (key, value) -> merger.appendEntry(layerIndex,
					Arrays.copyOfRange(key, layerPrefix.length, key.length), value));
		}
		merger.flush();

		if (withValues) {
			List<Integer> indexes = merger.getValueIndexesThatNeedDeduplication();
			List<byte[]> dataKeys = new ArrayList<>(indexes.size());
			for (int index : indexes) {
				dataKeys.add(dataLayout.createDataKey(merger.getValue(index)));
			}
			List<byte[]> dataValues = loadDataValues(dataKeys);
			for (int i = 0; i < indexes.size(); i++) {
				merger.setValue(indexes.get(i), dataValues.get(i));
			}
		}
		merger.invokeCallback(callback);
	}

	/** Fails, as the store is read-only. */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		throw createReadOnlyException();
	}

	/** Fails, as the store is read-only. */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		throw createReadOnlyException();
	}

	/** Creates the exception for write attempts. */
	private StorageException createReadOnlyException() {
		return new StorageException("Commit " + commitInfo.getDisplayBranchNameAndTimestamp() + " is read-only here!");
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String lockName) {
		return store.obtainLock(lockName);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		return store.getCapability(clazz);
	}
}
