package org.solmerio.engine.persistence.store.util;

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
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A partition of another store: all keys of this store are stored in the base store with a fixed prefix, so several
 * partitions can share one base store without seeing each other's entries. Keys passed to callbacks are the keys
 * without the prefix.
 */
public class DelegatingPartitionStore implements IStore {

	/** Separator terminating the prefix of a named partition, so that no partition prefix is a prefix of another. */
	private static final byte PARTITION_NAME_TERMINATOR = 0;

	/** The store holding the data of all partitions. */
	private final IStore baseStore;

	/** The key prefix of this partition in the base store. */
	private final byte[] prefix;

	/** The name of the partition, used for the lock names. */
	private final String partitionName;

	/** Creates the partition with the given name (see {@link #buildStoragePathPrefix(String)}). */
	public DelegatingPartitionStore(IStore baseStore, String partitionName) {
		this(baseStore, buildStoragePathPrefix(partitionName), partitionName);
	}

	/** Creates the partition with the given key prefix; the name is used for lock names. */
	public DelegatingPartitionStore(IStore baseStore, byte[] prefix, String partitionName) {
		this.baseStore = baseStore;
		this.prefix = prefix.clone();
		this.partitionName = partitionName;
	}

	/**
	 * Returns the key prefix of the partition with the given name: the UTF-8 bytes of the name followed by a zero byte.
	 */
	public static byte[] buildStoragePathPrefix(String partitionName) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(partitionName), new byte[] { PARTITION_NAME_TERMINATOR });
	}

	/** Returns the store holding the data of all partitions. */
	public IStore getBaseStore() {
		return baseStore;
	}

	/** Returns whether the given key of the base store belongs to this partition. */
	public boolean isFromThisPartition(byte[] baseStoreKey) {
		return ByteArrayUtils.isPrefix(prefix, baseStoreKey);
	}

	/** Returns the key of this store for the given key of the base store (which must belong to this partition). */
	public byte[] getOriginalKey(byte[] baseStoreKey) {
		return Arrays.copyOfRange(baseStoreKey, prefix.length, baseStoreKey.length);
	}

	/** Returns the key in the base store. */
	private byte[] toBaseKey(byte[] key) {
		return ByteArrayUtils.concat(prefix, key);
	}

	/** Returns the keys in the base store. */
	private List<byte[]> toBaseKeys(List<byte[]> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(toBaseKey(key));
		}
		return result;
	}

	/** Returns a callback that strips the partition prefix from the keys before forwarding them. */
	private IKeyValueCallback prefixRemovingCallback(IKeyValueCallback callback) {
		return (key, value) -> callback.callback(getOriginalKey(key), value);
	}

	/** Returns prefix removing callbacks for the given callbacks. */
	private List<IKeyValueCallback> prefixRemovingCallbacks(List<? extends IKeyValueCallback> callbacks) {
		List<IKeyValueCallback> result = new ArrayList<>(callbacks.size());
		for (IKeyValueCallback callback : callbacks) {
			result.add(prefixRemovingCallback(callback));
		}
		return result;
	}

	/** Returns the base store end key for an end key of this store; {@code null} means the end of the partition. */
	private byte @Nullable [] toBaseEndKey(byte @Nullable [] endKey) {
		if (endKey == null) {
			return StorageUtils.generatePrefixEndKey(prefix);
		}
		return toBaseKey(endKey);
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return baseStore.get(toBaseKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		return baseStore.get(toBaseKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		baseStore.put(toBaseKey(key), value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		PairList<byte[], byte[]> baseKeysValues = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			baseKeysValues.add(toBaseKey(keysValues.getFirst(i)), keysValues.getSecond(i));
		}
		baseStore.put(baseKeysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		baseStore.remove(toBaseKey(key));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		baseStore.remove(toBaseKeys(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] keyPrefix) throws StorageException {
		baseStore.removeByPrefix(toBaseKey(keyPrefix));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		baseStore.scan(toBaseKey(startKey), toBaseEndKey(endKey), prefixRemovingCallback(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] keyPrefix, IKeyValueCallback callback) throws StorageException {
		baseStore.scan(toBaseKey(keyPrefix), prefixRemovingCallback(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		baseStore.scan(toBaseKeys(prefixes), prefixRemovingCallbacks(callbacks));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] startKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		byte[] baseStartKey;
		if (startKey == null) {
			baseStartKey = prefix;
		} else {
			baseStartKey = toBaseKey(startKey);
		}
		baseStore.scanKeys(baseStartKey, toBaseEndKey(endKey), prefixRemovingCallback(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] keyPrefix, IKeyValueCallback callback) throws StorageException {
		baseStore.scanKeys(toBaseKey(keyPrefix), prefixRemovingCallback(callback));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		baseStore.scanKeys(toBaseKeys(prefixes), prefixRemovingCallbacks(callbacks));
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String lockName) {
		return baseStore.obtainLock(partitionName + "/" + lockName);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> clazz) {
		return baseStore.getCapability(clazz);
	}

}
