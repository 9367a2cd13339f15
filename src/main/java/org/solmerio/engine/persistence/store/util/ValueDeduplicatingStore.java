/*
 * Maps each key to a content reference so that equal values are stored once and shared by every
 * key that holds them. A write computes the reference from the value, points the key at it in the
 * reference partition, and adjusts a per-reference count under a per-reference lock, writing the
 * value on the first use and deleting it when the count falls to zero. Reads and scans go from key
 * to reference and then from reference to value. Key-only scans, locks and capabilities are served
 * by the reference partition alone.
 */
package org.solmerio.engine.persistence.store.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IHashingStore;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Store that deduplicates values by hashing them and indexing them by their content.
 * <p>
 * <p>
 * Internally, the store keeps 3 partitions inside another store:
 * <ul>
 * <li>Reference-Table (key -> non-unique hash ): The hash is the murmur3_128 of the value concatenated with up to 4
 * leading bytes of the value.</li>
 * <li>Reference-Counting (hash -> uint32): The number of keys referencing this hash. If it's 0, we can remove it from
 * the store.</li>
 * <li>Values (hash -> value)</li>
 * </ul>
 * <p>
 * Note, this store should only be used if reuse can be expected high (e.g., storing a fixed snapshot id for all commits
 * of a file), otherwise a lot of space is wasted.
 */
public final class ValueDeduplicatingStore implements IHashingStore {

	/** Stable long hasher */
	private static final HashFunction HASHER = Hashing.murmur3_128();

	/**
	 * Murmur3_128 yields 128 bits, so the hash part of a reference is 16 bytes and a full
	 * reference is 16 + 4 = 20 bytes.
	 */
	private static final int HASH_LENGTH = HASHER.bits() / 8;

	private static final int DATA_REFERENCE_TRAILER_LENGTH = 4;

	private static final int DATA_REFERENCE_LENGTH = HASH_LENGTH + DATA_REFERENCE_TRAILER_LENGTH;

	/**
	 * Byte form of the shared null hash, used by the batch get as a placeholder for keys that have
	 * no reference.
	 */
	private static final byte[] NULL_REFERENCE = IHashingStore.NULL.asBytes();

	private final IStore keyToReferenceStore;

	private final IStore referenceToUsageCountStore;

	private final IStore referenceToValueStore;

	/**
	 * Constructor for the {@link ValueDeduplicatingStore}, baseStore is used as storage backend.
	 * <p>
	 * This creates three partitions inside the base store.
	 */
	public ValueDeduplicatingStore(IStore baseStore) {
		keyToReferenceStore = new DelegatingPartitionStore(baseStore, "r");
		referenceToUsageCountStore = new DelegatingPartitionStore(baseStore, "u");
		referenceToValueStore = new DelegatingPartitionStore(baseStore, "v");
	}

	/** {@inheritDoc} */
	@Override
	public HashCode getHash(byte[] key) throws StorageException {
		// The stored reference is returned as the hash, so it is the full 20-byte reference and
		// matches the form that calculateHash produces.
		byte[] referenceKey = keyToReferenceStore.get(key);
		if (referenceKey == null) {
			return IHashingStore.NULL;
		}
		return HashCode.fromBytes(referenceKey);
	}

	/** {@inheritDoc} */
	@Override
	public List<HashCode> getHash(List<byte[]> keys) throws StorageException {
		List<HashCode> hashes = new ArrayList<>(keys.size());
		// Missing keys still add an entry, so the result lists hashes in the same order as the
		// input keys.
		for (byte[] referenceKey : keyToReferenceStore.get(keys)) {
			if (referenceKey == null) {
				hashes.add(IHashingStore.NULL);
				continue;
			}
			hashes.add(HashCode.fromBytes(referenceKey));
		}
		return hashes;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull HashCode calculateHash(byte[] value) {
		return HashCode.fromBytes(calculateReferenceKey(value));
	}

	/**
	 * Builds the 20-byte reference: 16 murmur bytes followed by up to 4 leading value bytes. For
	 * the 2-byte value {0x41, 0x42}, bytes 16 and 17 get 0x41 and 0x42, and bytes 18 and 19 keep
	 * the array's default zero. Equal values always give equal references, while unequal values
	 * give equal ones only if both hash and prefix collide.
	 */
	private static byte[] calculateReferenceKey(byte[] value) {
		byte[] referenceKey = new byte[DATA_REFERENCE_LENGTH];
		HASHER.hashBytes(value).writeBytesTo(referenceKey, 0, HASH_LENGTH);
		System.arraycopy(value, 0, referenceKey, HASH_LENGTH, Math.min(DATA_REFERENCE_TRAILER_LENGTH, value.length));
		return referenceKey;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		byte[] referenceKey = keyToReferenceStore.get(key);
		if (referenceKey == null) {
			return null;
		}
		return resolveReference(key, referenceKey);
	}

	/**
	 * A reference with no stored value breaks the count invariant, so it is reported as an
	 * IllegalStateException carrying both keys in hex rather than returned as null.
	 */
	private byte @NonNull [] resolveReference(byte @NonNull [] key, byte[] referenceKey) throws StorageException {
		byte[] value = referenceToValueStore.get(referenceKey);
		if (value == null) {
			throw new IllegalStateException("No value found for key '%s' and reference '%s'"
					.formatted(StringUtils.encodeAsHex(key), StringUtils.encodeAsHex(referenceKey)));
		}
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		// Unlike the single get, a stored reference is not checked for a missing value here, and
		// the result keeps one entry per input key in input order.
		List<byte @NonNull []> references = keyToReferenceStore.get(keys).stream()
				.map(reference -> reference == null ? NULL_REFERENCE : reference).toList();

		return referenceToValueStore.get(references);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		byte[] referenceKey = calculateReferenceKey(value);
		// Arrays.equals returns false against null, so a key with no earlier reference always goes
		// through the update path.
		byte[] existingReference = keyToReferenceStore.get(key);
		// only update if the reference or hash has changed
		if (!Arrays.equals(referenceKey, existingReference)) {
			keyToReferenceStore.put(key, referenceKey);
			// The new reference is counted before the old one is released. When both are equal the
			// whole block is skipped, so rewriting the same value leaves the count unchanged.
			incrementUsageCountAndStoreValueIfNecessary(referenceKey, value);
			if (existingReference != null) {
				decrementUsageCountAndRemoveValueIfNecessary(existingReference);
			}
		}
	}

	/**
	 * Counts are read, changed and written back under the lock for that reference, so concurrent
	 * puts of equal values cannot lose an increment. A missing count is read as 0.
	 */
	private void incrementUsageCountAndStoreValueIfNecessary(byte[] hash, byte @NonNull [] value)
			throws StorageException {
		Lock lock = obtainLock(hash);
		lock.lock();
		try {
			int usageCount = Optional.ofNullable(referenceToUsageCountStore.get(hash)).map(ByteArrayUtils::byteArrayToInt)
					.orElse(0);
			usageCount++;
			referenceToUsageCountStore.put(hash, ByteArrayUtils.intToByteArray(usageCount));
			// if we just created the value, store it
			if (usageCount == 1) {
				referenceToValueStore.put(hash, value);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A missing count is read as 0 and becomes -1, so the `<= 0` branch also cleans up a reference
	 * with no count. For a count of 2, one removal leaves 1 and the value stays. The next removal
	 * deletes both the count and the value.
	 */
	private void decrementUsageCountAndRemoveValueIfNecessary(byte[] hash) throws StorageException {
		Lock lock = obtainLock(hash);
		lock.lock();
		try {
			int usageCount = Optional.ofNullable(referenceToUsageCountStore.get(hash)).map(ByteArrayUtils::byteArrayToInt)
					.orElse(0);
			usageCount--;
			if (usageCount <= 0) {
				referenceToUsageCountStore.remove(hash);
				referenceToValueStore.remove(hash);
			} else {
				referenceToUsageCountStore.put(hash, ByteArrayUtils.intToByteArray(usageCount));
			}
		} finally {
			lock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		// naive batch, as we need to handle reference counting and value removal/creation explicitly.
		for (Pair<byte @NonNull [], byte @NonNull []> keysValue : keysValues) {
			// Each pair goes through the single put so that every key gets its own count
			// adjustment.
			put(keysValue.getFirst(), keysValue.getSecond());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		byte[] hash = keyToReferenceStore.get(key);
		// An unknown key is a no-op and leaves all counts untouched.
		if (hash == null) {
			return;
		}
		// The key entry is removed first and the shared count is released after, under the
		// reference lock.
		keyToReferenceStore.remove(key);
		decrementUsageCountAndRemoveValueIfNecessary(hash);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		// Only the reference partition holds user keys, so its matching keys are listed and each
		// is removed singly to release its count.
		remove(StorageUtils.listKeysStartingWith(prefix, keyToReferenceStore));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] minKey, byte @Nullable [] maxKey, IKeyValueCallback callback) throws StorageException {
		// The wrapped callback receives each key with its stored reference and passes the resolved
		// value on to the caller's callback.
		ExceptionHandlingKeyValueCallbackBase resolvingCallback = createResolvingCallback(callback);

		keyToReferenceStore.scan(minKey, maxKey, resolvingCallback);

		// A StorageException raised while resolving inside the callback is re-raised through
		// throwCaughtException once the underlying scan has returned.
		resolvingCallback.throwCaughtException();
	}

	private @NonNull ExceptionHandlingKeyValueCallbackBase createResolvingCallback(IKeyValueCallback callback) {
		return new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] hash) throws StorageException {
				// resolve reference
				byte[] value = resolveReference(key, hash);
				callback.callback(key, value);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		ExceptionHandlingKeyValueCallbackBase resolvingCallback = createResolvingCallback(callback);

		keyToReferenceStore.scan(prefix, resolvingCallback);

		resolvingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> keyPrefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		// Each caller callback gets its own resolving wrapper at the same list position, so the
		// prefix-to-callback pairing is kept.
		List<@NonNull ExceptionHandlingKeyValueCallbackBase> resolvingCallbacks = callbacks.stream()
				.map(this::createResolvingCallback).toList();

		keyToReferenceStore.scan(keyPrefixes, resolvingCallbacks);

		// Wrappers are checked in list order, so the first one holding a caught exception decides
		// what is thrown.
		for (ExceptionHandlingKeyValueCallbackBase resolvingCallback : resolvingCallbacks) {
			resolvingCallback.throwCaughtException();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] minKey, byte @Nullable [] maxKey, IKeyValueCallback callback)
			throws StorageException {
		// Key scans need no value lookup, since the reference partition holds exactly the stored
		// keys.
		keyToReferenceStore.scanKeys(minKey, maxKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		keyToReferenceStore.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(List<byte @NonNull []> keyPrefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		keyToReferenceStore.scanKeys(keyPrefixes, callbacks);
	}

	private Lock obtainLock(byte[] key) {
		// The name is prefixed with "reference-" and written in hex, giving each reference its own
		// lock name in the same namespace as the public string locks.
		return obtainLock("reference-" + StringUtils.encodeAsHex(key));
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String key) {
		return keyToReferenceStore.obtainLock(key);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		// Capabilities are those of the reference partition, which wraps the same base store as
		// the other two partitions.
		return keyToReferenceStore.getCapability(capability);
	}

}
