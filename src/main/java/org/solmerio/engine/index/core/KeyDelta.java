package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.clone.IDeepCloneable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * List of keys that have been added/changed or deleted since the last check.
 */
public class KeyDelta implements Serializable, IDeepCloneable {

	/** A delta that is empty. */
	public static final KeyDelta EMPTY = new KeyDelta();

	/** Version. */
	private static final long serialVersionUID = 1;

	/** List of added/changed keys. */
	private final List<StorageKey> addedOrChanged = new ArrayList<>();

	/** List of deleted keys. */
	private final List<StorageKey> deleted = new ArrayList<>();

	/** Creates an instance of the class. */
	private KeyDelta() {
		// Intentionally left blank
	}

	/** Creates an instance of the class. */
	public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
		// Copies the keys; duplicates are kept and count twice in size().
		this.addedOrChanged.addAll(addedOrChanged);
		this.deleted.addAll(deleted);
	}

	/** Returns the added or changed keys. */
	public UnmodifiableList<StorageKey> getAddedOrChangedKeys() {
		return CollectionUtils.asUnmodifiable(addedOrChanged);
	}

	/** Returns the added or changed keys as strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChanged);
	}

	/** Returns the deleted keys. */
	public UnmodifiableList<StorageKey> getDeletedKeys() {
		return CollectionUtils.asUnmodifiable(deleted);
	}

	/** Returns the deleted keys as strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deleted);
	}

	/** Returns all keys (added or changed, and deleted) as strings. */
	public List<String> getAllKeysAsStrings() {
		// The union drops keys that occur in both lists or more than once.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(),
				getDeletedKeysAsStrings()));
	}

	/** Converts list of storage keys to list of string. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		List<String> result = new ArrayList<>();
		for (StorageKey storageKey : storageKeys) {
			result.add(storageKey.getAsString());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public IDeepCloneable deepClone() {
		// Returns this instance instead of a copy.
		return this;
	}

	/** Returns true if the delta is empty. */
	public boolean isEmpty() {
		return addedOrChanged.isEmpty() && deleted.isEmpty();
	}

	/** Returns the delta size in terms of store keys. */
	public int size() {
		return addedOrChanged.size() + deleted.size();
	}

	/**
	 * Splits the delta into deltas of at most <code>maxDeltaSize</code> keys
	 * each, keeping added/changed and deleted keys in separate deltas. If the
	 * size does not exceed <code>maxDeltaSize</code>, a list containing only
	 * <code>this</code> is returned.
	 */
	public List<KeyDelta> split(int maxDeltaSize) {
		// The unsplit instance itself is returned, not a copy.
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}
		// Sorts this instance's own lists in place, so the key order of this delta changes as a
		// side effect.
		Collections.sort(addedOrChanged);
		Collections.sort(deleted);

		List<KeyDelta> result = new ArrayList<>();

		if (!addedOrChanged.isEmpty()) {
			// Each part holds only one kind of key. Example: 5 added and 2 deleted keys with a
			// maximum of 2 give parts of 2, 2, 1 added and 2 deleted keys.
			for (Collection<StorageKey> sublist : splitList(addedOrChanged, maxDeltaSize)) {
				result.add(new KeyDelta(sublist, Collections.<StorageKey> emptyList()));
			}
		}
		if (!deleted.isEmpty()) {
			for (Collection<StorageKey> sublist : splitList(deleted, maxDeltaSize)) {
				result.add(new KeyDelta(Collections.<StorageKey> emptyList(), sublist));
			}
		}
		return result;
	}

	/**
	 * Takes some <code>list</code> and splits it into consecutive sublists of
	 * maximum <code>maxSize</code> elements each.
	 */
	private static Collection<Collection<StorageKey>> splitList(List<StorageKey> list, int maxSize) {
		Collection<Collection<StorageKey>> result = new ArrayList<>();
		int start = 0;
		while (start < list.size()) {
			int end = Math.min(list.size(), start + maxSize);
			// The sublists are views of the list; the KeyDelta constructor copies them, so later
			// sorting of the source does not affect the parts.
			result.add(list.subList(start, end));
			start = end;
		}
		return result;
	}

	/**
	 * Returns a short string representation of the current delta instance that
	 * returns only the sizes of the underlying collections.
	 */
	public String shortSummaryString() {
		return "added/changed: " + addedOrChanged.size() + ", deleted: " + deleted.size();
	}

	/** Returns a string representations of the current delta instance. */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}

	/** Creates a delta from string entries. */
	public static KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
	}

	/** Converts list of strings to collections of {@link StorageKey}s. */
	private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<>();
		for (String path : paths) {
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	/** Merges multiple deltas into a single delta. */
	public static KeyDelta mergeDeltas(KeyDelta... deltas) {
		return mergeDeltas(Arrays.asList(deltas));
	}

	/** Merges multiple deltas into a single delta. */
	public static KeyDelta mergeDeltas(List<KeyDelta> deltas) {
		Set<StorageKey> addedOrChanged = new HashSet<>();
		Set<StorageKey> deleted = new HashSet<>();

		for (KeyDelta delta : deltas) {
			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		}
		// A key both added or changed and deleted in any of the deltas ends up only as added or
		// changed, whatever the order of the deltas. Example: {added a} and {deleted a, b} merge
		// to added a, deleted b.
		deleted.removeAll(addedOrChanged);
		return new KeyDelta(addedOrChanged, deleted);
	}
}
