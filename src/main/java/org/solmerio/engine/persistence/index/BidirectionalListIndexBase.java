package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * General index for storing relationships between keys and values (both with variable arity, i.e. each key can be
 * related to multiple values and vice versa).
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class BidirectionalListIndexBase<K extends Comparable<K>, V extends Comparable<V>> extends IndexBase implements
		IUtilityIndex {

	/** The lock identifier for consistency operations (e.g. batch updates). */
	private static final String LOCK_FOR_CONSISTENCY = "lockForConsistency";

	/** Store for forward index entries */
	private final SimpleCrudIndex<K, ArrayList<V>> forwardIndex;
	/** Store identifier. Needs to be stable, otherwise stored entries get lost. */
	protected static final String FORWARD_INDEX_ID = "f";

	/** Store for backward index entries */
	private final SimpleCrudIndex<V, ArrayList<K>> backwardIndex;
	/** Store identifier. Needs to be stable, otherwise stored entries get lost. */
	private static final String BACKWARD_INDEX_ID = "b";

	/** Key prefix for all entries in the forward index */
	public static final byte[] FORWARD_INDEX_KEY_PREFIX = DelegatingPartitionStore
			.buildStoragePathPrefix(FORWARD_INDEX_ID);

	/** Constructor. */
	public BidirectionalListIndexBase(IStore store,
			ISerializer<K, byte[]> keySerializer,
			ISerializer<V, byte[]> valueSerializer,
			ISerializer<ArrayList<K>, byte[]> listOfKeysSerializer,
			ISerializer<ArrayList<V>, byte[]> listOfValuesSerializer) {

		// Forward and backward entries live in separate partitions of the same store, keyed by the
		// stable ids "f" and "b".
		super(store, false);

		forwardIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store,
				FORWARD_INDEX_ID), keySerializer, listOfValuesSerializer);
		backwardIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(
				store, BACKWARD_INDEX_ID), valueSerializer,
				listOfKeysSerializer);
	}

	/**
	 * Updates the values assigned to keys, or removes keys. The entries in both input parameters must be disjunct,
	 * i.e., a key must either be associated with a new set of values or removed from the index, but not both.
	 * 
	 * @return a {@link Set} of values that are left without any keys in the index and were therefore removed
	 * @throws IllegalArgumentException
	 *             when the keys in updatedEntries and removedKeys are not disjunct
	 */
	public Set<V> updateValues(Map<K, ArrayList<V>> updatedEntries, List<K> removedKeys)
			throws StorageException {
		// Checked before locking so a bad call fails without touching the store.
		checkThatParametersAreDisjunct(updatedEntries, removedKeys);

		Set<V> deletesInBackwardIndex = new HashSet<>();
		RunnableWithException<StorageException> updateValuesRunnable = () -> deletesInBackwardIndex
				.addAll(updateValuesInternal(updatedEntries, removedKeys));

		// Runs under the consistency lock so both index directions are read and written as one
		// unit relative to other locked updates.
		store.performWithLock(updateValuesRunnable, LOCK_FOR_CONSISTENCY);
		return deletesInBackwardIndex;
	}

	private Set<V> updateValuesInternal(Map<K, ArrayList<V>> updatedEntries,
			List<K> removedKeys) throws StorageException {
		// Reads stored state first; the slice holds only values touched by old or new associations
		// of changed keys.
		Map<V, ArrayList<K>> updatedBackwardsSlice = computeUpdatedBackwardIndexSlice(
				updatedEntries, removedKeys);

		Map<V, ArrayList<K>> updatedBackwardsSliceWithoutEmptyLists = new HashMap<>();
		Set<V> deletesInBackwardIndex = new HashSet<>();
		for (Map.Entry<V, ArrayList<K>> entry : updatedBackwardsSlice.entrySet()) {
			V value = entry.getKey();
			ArrayList<K> keys = entry.getValue();

			// A value whose key list became empty is deleted rather than stored empty, because a
			// missing entry is how absence is read back.
			if (keys.isEmpty()) {
				deletesInBackwardIndex.add(value);
			} else {
				updatedBackwardsSliceWithoutEmptyLists.put(value, keys);
			}
		}

		// Keys are kept sorted in stored lists; sorting the full slice also sorts the empty lists
		// that are discarded.
		updatedBackwardsSlice.values().forEach(Collections::sort);
		// Backward index is written before forward; both writes happen inside the caller's lock.
		backwardIndex.put(PairList.fromMap(updatedBackwardsSliceWithoutEmptyLists));
		backwardIndex.remove(deletesInBackwardIndex);

		// Sorts the caller's lists in place, so the passed map is modified.
		updatedEntries.values().forEach(Collections::sort);
		forwardIndex.put(PairList.fromMap(updatedEntries));
		forwardIndex.remove(removedKeys);

		return deletesInBackwardIndex;
	}

	private Map<V, ArrayList<K>> computeUpdatedBackwardIndexSlice(
			Map<K, ArrayList<V>> updatedEntries, List<K> removedKeys) throws StorageException {
		List<K> changedKeys = new ArrayList<>(updatedEntries.keySet());
		changedKeys.addAll(removedKeys);
		// Previous values for both updated and removed keys, so stale backward links can be
		// dropped.
		Map<K, ArrayList<V>> valuesPreviouslyAssociatedWithKeys = getForwardValuesByKeys(changedKeys);

		// Includes old and new values; every old value is expected to already have a backward
		// entry, which later steps rely on.
		Set<V> relevantBackwardsValues = new HashSet<>();
		updatedEntries.values().stream().flatMap(Collection::stream)
				.forEach(relevantBackwardsValues::add);
		valuesPreviouslyAssociatedWithKeys.values().stream().flatMap(Collection::stream)
				.forEach(relevantBackwardsValues::add);

		Map<V, ArrayList<K>> updatedBackwardsSlice = getBackwardKeysByValues(relevantBackwardsValues);

		updateBackwardIndexSliceForChangedEntries(updatedEntries,
				valuesPreviouslyAssociatedWithKeys, updatedBackwardsSlice);
		updateBackwardIndexSliceForDeletedKeys(removedKeys,
				valuesPreviouslyAssociatedWithKeys, updatedBackwardsSlice);
		return updatedBackwardsSlice;
	}

	private static <K extends Comparable<K>, V extends Comparable<V>> void updateBackwardIndexSliceForChangedEntries(
			Map<K, ArrayList<V>> updatedEntries,
			Map<K, ArrayList<V>> valuesPreviouslyAssociatedWithKeys,
			Map<V, ArrayList<K>> updatedBackwardsSlice) {
		for (Map.Entry<K, ArrayList<V>> entry : updatedEntries.entrySet()) {
			K updatedEntryKey = entry.getKey();
			ArrayList<V> updatedEntryValues = entry.getValue();

			ArrayList<V> valuesPreviouslyAssociatedWithKey = valuesPreviouslyAssociatedWithKeys
					.get(updatedEntryKey);
			if (valuesPreviouslyAssociatedWithKey != null) {
				for (V valuePreviouslyAssociatedWithKey : valuesPreviouslyAssociatedWithKey) {
					ArrayList<K> associatedKeys = updatedBackwardsSlice
							.get(valuePreviouslyAssociatedWithKey);
					// Assumes the backward entry exists; a forward link without a backward one
					// would throw here.
					associatedKeys.remove(updatedEntryKey);
				}
			}

			for (V newAssociatedValue : updatedEntryValues) {
				ArrayList<K> associatedKeys = updatedBackwardsSlice.computeIfAbsent(
						newAssociatedValue, v -> new ArrayList<>());
				// uniqueness is guaranteed, since entries in `updatedEntries`
				// are unique and any previously added values to any associated
				// keys must have been removed above
				associatedKeys.add(updatedEntryKey);
			}
		}
	}

	/**
	 * Detaches removed keys from each value they pointed to; emptied lists are deleted later by
	 * the caller.
	 */
	private static <K extends Comparable<K>, V extends Comparable<V>> void updateBackwardIndexSliceForDeletedKeys(
			List<K> removedKeys,
			Map<K, ArrayList<V>> valuesPreviouslyAssociatedWithKeys,
			Map<V, ArrayList<K>> updatedBackwardsSlice) {
		for (K removedKey : removedKeys) {
			ArrayList<V> valuesPreviouslyAssociatedWithKey = valuesPreviouslyAssociatedWithKeys
					.get(removedKey);
			if (valuesPreviouslyAssociatedWithKey == null) {
				// no need to update missing keys
				continue;
			}

			for (V valuePreviouslyAssociatedWithKey : valuesPreviouslyAssociatedWithKey) {
				ArrayList<K> associatedKeys = updatedBackwardsSlice
						.get(valuePreviouslyAssociatedWithKey);
				associatedKeys.remove(removedKey);
			}
		}
	}

	private static <K extends Comparable<K>, V extends Comparable<V>> void checkThatParametersAreDisjunct(
			Map<K, ArrayList<V>> updatedEntries, List<K> removedKeys) {
		// Example: updating key A and also removing A throws before any store access.
		for (K removedKey : removedKeys) {
			if (updatedEntries.containsKey(removedKey)) {
				throw new IllegalArgumentException("Key " + removedKey
						+ " is also contained in updated entries (with value " + updatedEntries.get(removedKey) + ")");
			}
		}
	}

	/**
	 * For each of the given values, removes it from all associated backwards-index keys, and the corresponding entries
	 * from the forward index and the backward index.
	 */
	public void removeValues(List<V> valuesToBeRemoved) throws StorageException {
		RunnableWithException<StorageException> removeValuesRunnable = () -> {
		// lookup associated keys of all values to be removed and collect all
		// keys that need to be updated
		List<@Nullable ArrayList<K>> associatedKeys = new ArrayList<>(backwardIndex.get(valuesToBeRemoved));
		Set<K> keysToUpdate = new HashSet<>();

		for (int i = 0; i < valuesToBeRemoved.size(); i++) {
			@Nullable
			ArrayList<K> previouslyAssociatedKeys = associatedKeys.get(i);

			// no need to process further, if the value-to-be-removed is not in
			// the index
			if (previouslyAssociatedKeys == null) {
				// Removes from the caller's list in place, so it must be mutable and is changed on
				// return.
				valuesToBeRemoved.remove(i);
				// keep both lists aligned by index
				associatedKeys.remove(i);
				// Step back so the element shifted into slot i is not skipped.
				i--;
				continue;
			}

			// Collect every key linked to any removed value so their forward lists are read in one
			// batch.
			keysToUpdate.addAll(previouslyAssociatedKeys);
		}

		// remove values-to-be-removed from keys associated with them
		Map<K, ArrayList<V>> forwardIndexSlice = getForwardValuesByKeys(new ArrayList<>(keysToUpdate));
		Set<K> keysToRemove = new HashSet<>();
		for (int i = 0; i < valuesToBeRemoved.size(); i++) {
			V valueToBeRemoved = valuesToBeRemoved.get(i);
			@Nullable
			ArrayList<K> previouslyAssociatedKeys = associatedKeys.get(i);

			// All entries left here are non-null because null ones were dropped in the first loop.
			for (K previouslyAssociatedKey : previouslyAssociatedKeys) {
				ArrayList<V> values = forwardIndexSlice.get(previouslyAssociatedKey);
				// Removes from the lists in forwardIndexSlice, which the put below writes back.
				values.remove(valueToBeRemoved);

				// Keys with no values left are deleted instead of stored empty, keeping null equal
				// to absent.
				if (values.isEmpty()) {
					forwardIndexSlice.remove(previouslyAssociatedKey);
					keysToRemove.add(previouslyAssociatedKey);
				}
			}
		}

		// update index
		forwardIndex.put(PairList.fromMap(forwardIndexSlice));
		// Like updateValues, this runs under the consistency lock.
		forwardIndex.remove(keysToRemove);
		backwardIndex.remove(valuesToBeRemoved);
		};
		store.performWithLock(removeValuesRunnable, LOCK_FOR_CONSISTENCY);
	}

	/**
	 * Determines the keys that share at least one value with at least one of the given keys (the output is unique)
	 */
	public Set<K> getKeysThatShareValuesWith(List<K> keys) throws StorageException {
		SequencedSet<V> relevantValues = new LinkedHashSet<>();
		// Keys missing from the forward index come back null and are skipped.
		forwardIndex.get(keys).stream().filter(Objects::nonNull).forEach(relevantValues::addAll);

		Set<K> associatedKeys = new HashSet<>();
		// Result includes the given keys themselves whenever they have any value.
		backwardIndex.get(relevantValues).forEach(associatedKeys::addAll);
		return associatedKeys;
	}

	/**
	 * Returns the list of values for each of the given keys. If a key is not part of the index, the corresponding
	 * return list entry is null.
	 */
	public List<ArrayList<V>> getValuesForKeys(List<K> keys) throws StorageException {
		return forwardIndex.get(keys);
	}

	/**
	 * Returns the list of keys for each of the given values. If a value is not part of the index, the corresponding
	 * return list entry is null.
	 */
	public List<@Nullable ArrayList<K>> getKeysForValues(List<V> values) throws StorageException {
		return backwardIndex.get(values);
	}

	/** Returns all entries from the forward index. */
	public Map<K, ArrayList<V>> getAllForwardEntries() throws StorageException {
		return forwardIndex.getEntries().toMap();
	}

	/** Returns all entries from the backward index. */
	public Map<V, ArrayList<K>> getAllBackwardEntries() throws StorageException {
		return backwardIndex.getEntries().toMap();
	}

	private Map<K, ArrayList<V>> getForwardValuesByKeys(List<K> keys) throws StorageException {
		List<ArrayList<V>> values = forwardIndex.get(keys);

		Map<K, ArrayList<V>> result = new HashMap<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			// Positions in values match positions in keys, as the batch get returns one entry per
			// requested key.
			if (values.get(i) == null) {
				// We don't store any empty lists. Hence, `null` means that
				// `keys.get(i)` is not part of the index and shall be ignored.
				continue;
			}

			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	private Map<V, ArrayList<K>> getBackwardKeysByValues(Collection<V> values)
			throws StorageException {
		// Copies to a list so the batch lookup has a fixed order for position-based matching.
		return getBackwardKeysByValues(new ArrayList<>(values));
	}

	private Map<V, ArrayList<K>> getBackwardKeysByValues(List<V> values) throws StorageException {
		List<ArrayList<K>> keys = backwardIndex.get(values);

		Map<V, ArrayList<K>> result = new HashMap<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			if (keys.get(i) == null) {
				// We don't store any empty lists. Hence, `null` means that
				// `values.get(i)` is not part of the index and shall be ignored.
				continue;
			}

			result.put(values.get(i), keys.get(i));
		}

		return result;
	}

	/**
	 * Checks whether the forward and backward index agree regarding key:value association.
	 *
	 * This method returns a list of inconsistency descriptions.
	 */
	@VisibleForTesting
	public @NonNull
	List<String> validateIndexConsistency() throws StorageException {

		// Loads both directions completely into memory, so cost grows with index size.
		Map<K, ArrayList<V>> forwardEntries = getAllForwardEntries();
		Map<V, ArrayList<K>> backwardEntries = getAllBackwardEntries();

		List<String> inconsistencies = new ArrayList<>();
		for (Map.Entry<K, ArrayList<V>> forwardEntry : forwardEntries.entrySet()) {
			K key = forwardEntry.getKey();
			ArrayList<V> values = forwardEntry.getValue();

			for (V value : values) {
				ArrayList<K> keys = backwardEntries.get(value);
				// Value is absent from the backward index altogether.
				if (keys == null) {
					inconsistencies.add("forward has `" + key + "`->`" + value
							+ "` but backward has no entries for the second item");
					continue;
				}

				// Linear search in the key list; each link is checked from both sides below.
				if (!keys.contains(key)) {
					inconsistencies.add("forward has `" + key + "`->`" + value + "` but backward has no corresponding entry");
				}
			}
		}

		for (Map.Entry<V, ArrayList<K>> backwardEntry : backwardEntries.entrySet()) {
			V value = backwardEntry.getKey();
			ArrayList<K> keys = backwardEntry.getValue();

			for (K key : keys) {
				ArrayList<V> values = forwardEntries.get(key);

				// Key is absent from the forward index altogether.
				if (values == null) {
					inconsistencies.add("backward has `" + value + "`->`" + key
							+ "` but forward has no entries for the second item");
					continue;
				}

				if (!values.contains(value)) {
					inconsistencies.add("backward has `" + value + "`->`" + key + "` but forward has no corresponding entry");
				}
			}
		}

		return inconsistencies;
	}

	@Override
	public IStore getWrappedStore() {
		return store.getWrappedStore();
	}

}
