package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Store decorator with convenience methods for string keys. If key abbreviation is enabled and the store offers an
 * abbreviator ({@link IAbbreviationStoreCapability}), string keys are stored as the four bytes of their abbreviation;
 * otherwise they are stored as their UTF-8 bytes.
 */
public class ConvenientStore extends DelegatingStore {

	/** The abbreviator for string keys, or {@code null} if keys are not abbreviated. */
	private final @Nullable StorageStringAbbreviator abbreviator;

	/** Creates a store that abbreviates string keys if the store offers an abbreviator. */
	public ConvenientStore(IStore store) {
		this(store, true);
	}

	/**
	 * Creates the store.
	 *
	 * @param autoAbbreviateKeys
	 *            whether string keys are abbreviated if the store offers an abbreviator.
	 */
	public ConvenientStore(IStore store, boolean autoAbbreviateKeys) {
		super(store);
		Optional<IAbbreviationStoreCapability> capability = Optional.empty();
		if (autoAbbreviateKeys) {
			capability = store.getCapability(IAbbreviationStoreCapability.class);
		}
		this.abbreviator = capability.map(c -> new StorageStringAbbreviator(c.abbreviator())).orElse(null);
	}

	/** Returns the decorated store. */
	public IStore getWrappedStore() {
		return store;
	}

	/** Returns whether string keys are stored abbreviated. */
	public boolean hasAbbreviatedKeys() {
		return abbreviator != null;
	}

	/** Returns the abbreviator of the string keys, or {@code null} if keys are not abbreviated. */
	public @Nullable StorageStringAbbreviator getAbbreviator() {
		return abbreviator;
	}

	/** Returns the value for the given string key or {@code null}. */
	public byte @Nullable [] getWithString(@NonNull String key) throws StorageException {
		return get(toKey(key));
	}

	/** Returns the values for the given string keys, with {@code null} for missing keys. */
	public List<byte @Nullable []> getWithStrings(List<@NonNull String> keys) throws StorageException {
		return get(toKeys(keys));
	}

	/** Stores the value for the given string key. */
	public void putWithString(@NonNull String key, byte @NonNull [] value) throws StorageException {
		put(toKey(key), value);
	}

	/** Stores the values for the given string keys. */
	public void putWithStrings(PairList<@NonNull String, byte @NonNull []> keysValues) throws StorageException {
		List<byte[]> keys = toKeys(keysValues.extractFirstList());
		put(PairList.zip(keys, keysValues.extractSecondList()));
	}

	/** Removes the given string key. */
	public void removeWithString(@NonNull String key) throws StorageException {
		remove(toKey(key));
	}

	/** Removes the given string keys. */
	public void removeWithStrings(List<@NonNull String> keys) throws StorageException {
		remove(toKeys(keys));
	}

	/** Returns all entries whose (raw) key starts with the given prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(byte @NonNull [] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		scan(prefix, new KeyValueCollectingCallback(entries));
		return entries;
	}

	/** Converts a string key to the stored key. */
	private byte[] toKey(String key) throws StorageException {
		if (abbreviator == null) {
			return StringUtils.stringToBytes(key);
		}
		return ByteArrayUtils.intToByteArray(abbreviator.abbreviate(key));
	}

	/** Converts string keys to the stored keys. */
	private List<byte[]> toKeys(List<String> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>(keys.size());
		if (abbreviator == null) {
			for (String key : keys) {
				result.add(StringUtils.stringToBytes(key));
			}
		} else {
			for (int id : abbreviator.abbreviate(keys)) {
				result.add(ByteArrayUtils.intToByteArray(id));
			}
		}
		return result;
	}

	/** Scans all entries whose key starts with the UTF-8 bytes of the given prefix (raw keys, not abbreviated). */
	public void scan(@NonNull String prefix, IKeyValueCallback callback) throws StorageException {
		scan(StringUtils.stringToBytes(prefix), callback);
	}

	/** Scans all keys that start with the UTF-8 bytes of the given prefix (raw keys, not abbreviated). */
	public void scanKeys(@NonNull String prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(StringUtils.stringToBytes(prefix), callback);
	}

	/** Removes all entries whose (raw) key starts with the UTF-8 bytes of the given prefix. */
	public void removeByPrefix(@NonNull String prefix) throws StorageException {
		removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	/** Returns all entries whose (raw) key starts with the UTF-8 bytes of the given prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(@NonNull String prefix) throws StorageException {
		return getEntriesStartingWith(StringUtils.stringToBytes(prefix));
	}
}
