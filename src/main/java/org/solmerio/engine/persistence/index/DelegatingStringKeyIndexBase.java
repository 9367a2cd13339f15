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
 * Base class for indexes that store one value per string key by forwarding to another such index on the same store
 * (see {@link #getDelegateIndex()}), leaving out {@link #isHiddenKey(String) hidden} keys when listing.
 */
public abstract class DelegatingStringKeyIndexBase<T> extends IndexBase implements IStringKeyIndex<T> {

	/** Constructor. */
	protected DelegatingStringKeyIndexBase(IStore store) {
		super(store);
	}

	/** Returns the index doing the work. */
	protected abstract IStringKeyIndex<T> getDelegateIndex();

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

	/** {@inheritDoc} */
	@Override
	public @Nullable T getValue(@NonNull String key) throws StorageException {
		return getDelegateIndex().getValue(key);
	}

	/** {@inheritDoc} */
	@Override
	public T getValue(@NonNull String key, boolean mustExist) throws StorageException {
		return getDelegateIndex().getValue(key, mustExist);
	}

	/** {@inheritDoc} */
	@Override
	public List<@Nullable T> getValues(List<@NonNull String> keys) throws StorageException {
		return getDelegateIndex().getValues(keys);
	}

	/** {@inheritDoc} */
	@Override
	public List<@Nullable T> getValues(List<@NonNull String> keys, boolean mustExist) throws StorageException {
		return getDelegateIndex().getValues(keys, mustExist);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(@NonNull String key, @NonNull T value) throws StorageException {
		getDelegateIndex().setValue(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<@NonNull String, @NonNull T> entries) throws StorageException {
		getDelegateIndex().setValues(entries);
	}

	/** {@inheritDoc} */
	@Override
	public void setOrMergeValues(PairList<@NonNull String, @NonNull T> entries, BinaryOperator<T> mergeOperator)
			throws StorageException {
		getDelegateIndex().setOrMergeValues(entries, mergeOperator);
	}

	/** {@inheritDoc} */
	@Override
	public void setOrMergeValue(@NonNull String key, @NonNull T value, BinaryOperator<T> mergeOperator)
			throws StorageException {
		getDelegateIndex().setOrMergeValue(key, value, mergeOperator);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(@NonNull String key) throws StorageException {
		getDelegateIndex().removeValue(key);
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(Collection<@NonNull String> keys) throws StorageException {
		getDelegateIndex().removeValues(keys);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllKeys() throws StorageException {
		return filterHiddenKeys(getDelegateIndex().getAllKeys());
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getKeysStartingWith(@NonNull String prefix) throws StorageException {
		return filterHiddenKeys(getDelegateIndex().getKeysStartingWith(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getAllEntries() throws StorageException {
		return filterHiddenEntries(getDelegateIndex().getAllEntries());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getEntriesStartingWith(@NonNull String prefix) throws StorageException {
		return filterHiddenEntries(getDelegateIndex().getEntriesStartingWith(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
		return filterHiddenEntries(getDelegateIndex().getEntriesStartingWith(prefixes));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getContainedKeys(List<@NonNull String> keys) throws StorageException {
		return getDelegateIndex().getContainedKeys(keys);
	}
}
