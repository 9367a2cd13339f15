package org.solmerio.engine.persistence.index;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An {@link IUtilityIndex} that holds elements in a list that always has a maximum size. The list
 * only supports appending new elements. Elements at the beginning of the list are automatically
 * removed when the list would be larger than the maximum size. Similar to a FIFO queue.
 *
 * @param <T> the type of elements in the list
 */
public final class RollingListIndex<T> implements IUtilityIndex {

	/** The key used to store the values (T) in the {@link #valueIndex}. Integer keys are used to
	 * allow deleting elements from the start of the list.
	 */
	private final SimpleCrudIndex<Integer, T> valueIndex;

	/** The keys used to store meta data about the list in the {@link #metaIndex}. */
	private enum EMetaKey {
		/** The first index that is currently stored in the {@link #valueIndex}. */
		FIRST,
		/** The number of elements that are currently stored in the {@link #valueIndex}. */
		COUNT,
		/** The maximum size of the list. */
		MAX_SIZE
	}

	/** The keys used to store some meta data about the index. */
	private final SimpleCrudIndex<EMetaKey, Integer> metaIndex;

	/** The default maximum size of the index. */
	private final int defaultMaxSize;

	/** Creates an index that holds at most {@code defaultMaxSize} elements by default. */
	public RollingListIndex(IStore store, ISerializer<T, byte[]> valueSerializer, int defaultMaxSize) {
		// Zero is allowed and makes the list keep no elements at all.
		Preconditions.checkArgument(defaultMaxSize >= 0, "defaultMaxSize (%s) must be non-negative",
				defaultMaxSize);
		this.defaultMaxSize = defaultMaxSize;
		// Values and metadata live in two separate sub-stores of the same base store, so integer
		// element keys never collide with the metadata keys.
		this.valueIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "values"),
				ISerializer.forInteger(), valueSerializer);
		this.metaIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "meta"),
				ISerializer.forEnumOrdinal(EMetaKey.class), ISerializer.forInteger());
	}

	/** Returns the first index that is currently stored in the index. */
	@VisibleForTesting
	int getFirst() throws StorageException {
		return metaIndex.get(EMetaKey.FIRST).orElse(0);
	}

	/**
	 * Sets the first index that should be stored in the index.
	 */
	@VisibleForTesting
	void setFirst(int first) throws StorageException {
		this.metaIndex.put(EMetaKey.FIRST, first);
	}

	/** Returns the number of elements that are currently stored in the {@link #valueIndex}. */
	private int getElementCount() throws StorageException {
		return metaIndex.get(EMetaKey.COUNT).orElse(0);
	}

	/** Sets the number of elements that should be stored in the {@link #valueIndex}. */
	private void setElementCount(int count) throws StorageException {
		this.metaIndex.put(EMetaKey.COUNT, count);
	}

	/** Returns the current maximum size of the index. */
	public int getMaxSize() throws StorageException {
		// A stored maximum size has priority over the constructor default, so a new default only
		// applies to stores where setMaxSize was never called.
		return metaIndex.get(EMetaKey.MAX_SIZE).orElse(defaultMaxSize);
	}

	/** Sets the maximum size of the index. */
	public void setMaxSize(int maxSize) throws StorageException {
		Preconditions.checkArgument(maxSize >= 0, "maxSize (%s) must be non-negative", maxSize);
		this.metaIndex.put(EMetaKey.MAX_SIZE, maxSize);
		// Trims right away so lowering the maximum removes the oldest elements now instead of at
		// the next append.
		trimToSize(maxSize);
	}

	/** Appends the given elements, dropping the oldest ones if the maximum size is exceeded. */
	public void appendElements(List<T> elements) throws StorageException {
		if (elements.isEmpty()) {
			return;
		}
		int maxSize = getMaxSize();
		// Keeps only the newest maxSize elements; with maxSize 0 the sublist is empty and nothing
		// is written.
		if (elements.size() > maxSize) {
			// If there are more elements than the maximum size, we only take the last ones.
			elements = elements.subList(elements.size() - maxSize, elements.size());
		}
		int first = getFirst();
		int count = getElementCount();

		// Element keys keep increasing and are never reused. Example: first 3, count 2, appending
		// 4 writes keys 5 to 8.
		int next = first + count;
		for (T element : elements) {
			valueIndex.put(next++, element);
		}

		int currentSize = next - first;
		// The count is updated before trimming, because trimToSize reads it from the store.
		setElementCount(currentSize);

		if (currentSize > maxSize) {
			trimToSize(maxSize);
		}
	}

	/** Returns the elements in the same order that they were added by {@link #appendElements}. */
	public List<T> getElements() throws StorageException {
		int first = getFirst();
		int count = getElementCount();

		List<T> elements = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Every key from first to first plus count minus one must exist; a gap throws
			// NoSuchElementException.
			elements.add(valueIndex.get(first + i).orElseThrow());
		}

		return elements;
	}

	/**
	 * Removes elements from the {@link #valueIndex} so that the list is at most {@code maxSize} elements.
	 * Note that this method should be called whenever the maximum size is changed, as it will
	 * otherwise not remove elements from the {@link #valueIndex}.
	 */
	private void trimToSize(int maxSize) throws StorageException {
		int currentSize = getElementCount();
		if (currentSize <= maxSize) {
			return;
		}

		int first = getFirst();
		// Removes from the oldest key upward. Example: count 7, max 5, first 3 removes keys 3 and
		// 4 and sets first to 5.
		for (; currentSize > maxSize; currentSize--) {
			valueIndex.remove(first++);
		}

		// The metadata is written only after the removals, so a failure partway leaves stale
		// metadata pointing at deleted keys.
		setFirst(first);
		setElementCount(currentSize);
	}

	@Override
	public IStore getWrappedStore() {
		return valueIndex.getWrappedStore(DelegatingPartitionStore.class).getBaseStore();
	}

}
