package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index to which values can be added and which does a lookup by key. In addition, it tracks the timestamp of the
 * latest change to the index.
 */
public final class LastChangeTrackingValueIndex<T extends Serializable> implements IChangeTrackingIndex,
		IStringKeyIndex<T>, IUtilityIndex, IStorageKeyTranslatingIndex {

	/** The delegate for the index functionality. */
	private final ValueIndex<T> valueDelegate;

	/** The delegate for change tracking. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Long> lastChangeTimestampDelegate;

	/** Creates a new instance, storing the data in the given store. */
	public LastChangeTrackingValueIndex(IStore store) {
		// Values and the timestamp live in separate partitions of the same store, so a key from
		// one partition never collides with the other and resolveToPublicKeys can tell them apart
		// by partition.
		valueDelegate = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "values"));
		lastChangeTimestampDelegate = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store,
				"last-change-timestamp"), ISerializer.forLong());
	}

	/** Updates the timestamp to the last update. */
	private void updateLastChangedTimestamp() throws StorageException {
		setLastChangeTimestamp(System.currentTimeMillis());
	}

	/** Stores the given entry. */
	@Override
	public void setValue(@NonNull String key, @NonNull T value) throws StorageException {
		valueDelegate.setValue(key, value);
		// The timestamp is written after the delegate call, so a write that throws leaves the old
		// timestamp in place; a reader can see the new value before the new timestamp.
		updateLastChangedTimestamp();
	}

	@Override
	public void setValues(PairList<String, T> values) throws StorageException {
		// One timestamp update covers the whole batch, even when the list is empty.
		valueDelegate.setValues(values);
		updateLastChangedTimestamp();
	}

	@Override
	public void setOrMergeValues(PairList<@NonNull String, @NonNull T> keysAndValues, BinaryOperator<T> mergeFunction)
			throws StorageException {
		valueDelegate.setOrMergeValues(keysAndValues, mergeFunction);
		updateLastChangedTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public void setOrMergeValue(@NonNull String key, @NonNull T value, BinaryOperator<T> mergeFunction)
			throws StorageException {
		valueDelegate.setOrMergeValue(key, value, mergeFunction);
		updateLastChangedTimestamp();
	}

	/** Removes the entry (if it exists). */
	@Override
	public void removeValue(@NonNull String key) throws StorageException {
		// The timestamp is bumped even when the key did not exist and nothing was removed.
		valueDelegate.removeValue(key);
		updateLastChangedTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(Collection<String> keys) throws StorageException {
		valueDelegate.removeValues(keys);
		updateLastChangedTimestamp();
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		// Empty until the first write or an explicit setLastChangeTimestamp call.
		return lastChangeTimestampDelegate.get(SimpleCrudIndex.ESingletonKey.INSTANCE).map(OptionalLong::of)
				.orElseGet(OptionalLong::empty);
	}

	/** Sets the last change timestamp. */
	@VisibleForTesting
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		// Accepts any value, including one older than the stored timestamp, which lets tests set a
		// fixed time.
		lastChangeTimestampDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE, timestamp);
	}

	/** Retrieves the stored entry or null. */
	@Override
	public @Nullable T getValue(@NonNull String key) throws StorageException {
		return valueDelegate.getValue(key);
	}

	@Override
	public T getValue(@NonNull String key, boolean forceExistence) throws StorageException {
		return valueDelegate.getValue(key, forceExistence);
	}

	@Override
	public List<@Nullable T> getValues(List<@NonNull String> keys) throws StorageException {
		return valueDelegate.getValues(keys);
	}

	@Override
	public List<T> getValues(List<@NonNull String> keys, boolean forceExistence) throws StorageException {
		return valueDelegate.getValues(keys, forceExistence);
	}
	@Override
	public List<String> getAllKeys() throws StorageException {
		return valueDelegate.getAllKeys();
	}

	/** Returns all keys starting with the given <code>prefix</code>, which can be empty. */
	@Override
	public List<String> getKeysStartingWith(@NonNull String prefix) throws StorageException {
		return valueDelegate.getKeysStartingWith(prefix);
	}

	@Override
	public PairList<String, T> getAllEntries() throws StorageException {
		return valueDelegate.getAllEntries();
	}

	/** Returns all entries whose keys are keys start with a given <code>prefix</code>, which can be empty. */
	@Override
	public PairList<String, T> getEntriesStartingWith(@NonNull String prefix) throws StorageException {
		return valueDelegate.getEntriesStartingWith(prefix);
	}

	/** Returns all entries whose keys start with any of the given <code>prefixes</code>, which can be empty. */
	@Override
	public PairList<String, T> getEntriesStartingWith(List<@NonNull String> prefixes) throws StorageException {
		return valueDelegate.getEntriesStartingWith(prefixes);
	}

	/**
	 * Returns all keys from the input list that are contained in the index. That is, this method returns a
	 * subset of the maps keys.
	 */
	@Override
	public Set<String> getContainedKeys(List<@NonNull String> keys) throws StorageException {
		return valueDelegate.getContainedKeys(keys);
	}

	/** Runs the given operation while holding the value index lock for the given suffix. */
	public <E extends Exception> void runLocked(String suffix, RunnableWithException<E> lockedOperation) throws E {
		// This locks only within the value partition, so it does not hold off timestamp updates
		// made by writers outside the lock.
		valueDelegate.runLocked(suffix, lockedOperation);
	}

	/** Runs the given computation while holding the value index lock for the given suffix. */
	public <R, E extends Exception> R computeLocked(String suffix, SupplierWithException<R, E> lockedComputation)
			throws E {
		return valueDelegate.computeLocked(suffix, lockedComputation);
	}

	/** {@inheritDoc} */
	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		Set<StorageKey> result = new HashSet<>();
		for (StorageKey key : keys) {

			// Keys from the value partition are mapped back to their original, unprefixed form;
			// keys from the timestamp partition are dropped because they are internal; any other
			// key is rejected.
			byte[] rawKey = key.getKey();
			if (valueDelegate.getWrappedStore(DelegatingPartitionStore.class) instanceof DelegatingPartitionStore valueStore
					&& valueStore.isFromThisPartition(rawKey)) {

				result.add(new StorageKey(valueStore.getOriginalKey(rawKey)));

			} else {

				// check the singleton key to be on the same base storage
				if (lastChangeTimestampDelegate.getWrappedStore(DelegatingPartitionStore.class).isFromThisPartition(rawKey)) {
					// The timestamp entry has no public key, so it is skipped rather than
					// reported.
					continue;
				}
				// One foreign key fails the whole call, so no partial result is returned.
				throw new IllegalArgumentException("The key '%s' is not associated with this index.".formatted(key));
			}
		}
		return result;
	}
	/** {@inheritDoc} */
	@Override
	public IStore getWrappedStore() {
		// Both partitions wrap the same base store, so unwrapping the value partition gives the
		// store shared by the whole index.
		return valueDelegate.getWrappedStore(DelegatingPartitionStore.class).getBaseStore();
	}
}
