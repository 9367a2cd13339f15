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

	/** Returns the commit read by this store. */
	protected IBranchCommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns whether the given stored value is a tomb stone. */
	/* package */ static boolean isTombStone(byte @Nullable [] value) {
		return Arrays.equals(value, TOMB_STONE_MARKER);
	}

	/**
	 * Returns whether the given value is stored directly in a commit layer (an actual value or a tomb stone) rather
	 * than deduplicated via a reference key. {@code null} (no entry) counts as direct.
	 */
	/* package */ static boolean isActualValueOrTombStone(byte @Nullable [] value) {
		return value == null || value.length < REFERENCE_KEY_LENGTH;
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
