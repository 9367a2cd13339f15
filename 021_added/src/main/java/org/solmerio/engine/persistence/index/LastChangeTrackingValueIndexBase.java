package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for value indexes with Java-serialized values that also record when they were last changed (see
 * {@link IChangeTrackingIndex}). Storing and change tracking is done by a {@link LastChangeTrackingValueIndex} on
 * the same store.
 */
public abstract class LastChangeTrackingValueIndexBase<T extends Serializable> extends IndexBase
		implements IStringKeyIndex<T>, IChangeTrackingIndex, IStorageKeyTranslatingIndex {

	/** The index doing the work. */
	private final LastChangeTrackingValueIndex<T> delegate;

	/** Constructor. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
		delegate = new LastChangeTrackingValueIndex<>(store);
	}

	/** {@inheritDoc} */
	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

	/** Sets the timestamp of the last change. */
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		delegate.setLastChangeTimestamp(timestamp);
	}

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
		return delegate.getAllKeys();
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getKeysStartingWith(@NonNull String prefix) throws StorageException {
		return delegate.getKeysStartingWith(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getEntriesStartingWith(@NonNull String prefix) throws StorageException {
		return delegate.getEntriesStartingWith(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, T> getEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
		return delegate.getEntriesStartingWith(prefixes);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getContainedKeys(List<@NonNull String> keys) throws StorageException {
		return delegate.getContainedKeys(keys);
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("deprecation")
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		return delegate.resolveToPublicKeys(keys);
	}
}
