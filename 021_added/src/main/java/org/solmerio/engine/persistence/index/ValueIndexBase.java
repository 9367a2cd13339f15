package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes that store one value per string key. Subclasses define how values are converted to and from
 * bytes ({@link #valueToByteArray(Object)}, {@link #byteArrayToValue(byte[])}); storing, reading and listing is done
 * by a {@link ValueIndex} on the same store.
 */
public abstract class ValueIndexBase<T> extends IndexBase implements IStringKeyIndex<T> {

	/** The index doing the work, converting values with the methods of this class. */
	private final ValueIndex<T> delegate;

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
		delegate = ValueIndex.of(store, ISerializer.of(this::valueToByteArray, this::byteArrayToValue));
	}

	/**
	 * Returns whether the entry with the given key is an internal entry of the index (e.g. with data of the index
	 * stored under a reserved key), which is left out when listing keys and entries. No key is hidden by default.
	 */
	protected boolean isHiddenKey(String key) {
		return false;
	}

	/** Returns the given keys without the {@link #isHiddenKey(String) hidden} ones. */
	private List<String> filterHiddenKeys(List<String> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			if (!isHiddenKey(key)) {
				result.add(key);
			}
		}
		return result;
	}

	/** Returns the given entries without those with {@link #isHiddenKey(String) hidden} keys. */
	private PairList<String, T> filterHiddenEntries(PairList<String, T> entries) {
		PairList<String, T> result = new PairList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			if (!isHiddenKey(entries.getFirst(i))) {
				result.add(entries.getFirst(i), entries.getSecond(i));
			}
		}
		return result;
	}

	/** Converts a value to its stored form. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Converts the stored form of a value back to the value. */
	protected abstract T byteArrayToValue(byte[] bytes) throws StorageException;

	/** {@inheritDoc} */
	@Override
	public @Nullable T getValue(@NonNull String key) throws StorageException {
		return delegate.getValue(key);
	}

	/** {@inheritDoc} */
	@Override
	public T getValue(@NonNull String key, boolean mustExist) throws StorageException {
		return delegate.getValue(key, mustExist);
	}

	/** {@inheritDoc} */
	@Override
	public List<@Nullable T> getValues(List<@NonNull String> keys) throws StorageException {
		return delegate.getValues(keys);
	}

	/** {@inheritDoc} */
	@Override
	public List<@Nullable T> getValues(List<@NonNull String> keys, boolean mustExist) throws StorageException {
		return delegate.getValues(keys, mustExist);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(@NonNull String key, @NonNull T value) throws StorageException {
		delegate.setValue(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<@NonNull String, @NonNull T> entries) throws StorageException {
		delegate.setValues(entries);
	}

	/** {@inheritDoc} */
	@Override
	public void setOrMergeValues(PairList<@NonNull String, @NonNull T> entries, BinaryOperator<T> mergeOperator)
			throws StorageException {
		delegate.setOrMergeValues(entries, mergeOperator);
	}

	/** {@inheritDoc} */
	@Override
	public void setOrMergeValue(@NonNull String key, @NonNull T value, BinaryOperator<T> mergeOperator)
			throws StorageException {
		delegate.setOrMergeValue(key, value, mergeOperator);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(@NonNull String key) throws StorageException {
		delegate.removeValue(key);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(Collection<@NonNull String> keys) throws StorageException {
		delegate.removeValues(keys);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllKeys() throws StorageException {
		return filterHiddenKeys(delegate.getAllKeys());
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getKeysStartingWith(@NonNull String prefix) throws StorageException {
		return filterHiddenKeys(delegate.getKeysStartingWith(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getAllEntries() throws StorageException {
		return filterHiddenEntries(delegate.getAllEntries());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getEntriesStartingWith(@NonNull String prefix) throws StorageException {
		return filterHiddenEntries(delegate.getEntriesStartingWith(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
		return filterHiddenEntries(delegate.getEntriesStartingWith(prefixes));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getContainedKeys(List<@NonNull String> keys) throws StorageException {
		return delegate.getContainedKeys(keys);
	}

	/** Removes all entries whose keys start with one of the given prefixes. */
	public void removeEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
		delegate.removeEntriesStartingWith(prefixes);
	}

	/** Removes all entries of the index. */
	public void removeAllEntries() throws StorageException {
		delegate.removeAllEntries();
	}
}
