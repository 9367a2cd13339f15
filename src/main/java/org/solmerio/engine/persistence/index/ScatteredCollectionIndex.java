package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * An {@link IStorageKeyTranslatingIndex} that maps keys to lists of values, but does not store the lists directly.
 * Instead, the elements of the list are stored using keys derived from the index key.
 * <p>
 * One additional configuration value is the batch size that is used to control the number of elements stored for each
 * element store key.
 * </p>
 */
public final class ScatteredCollectionIndex<T> implements IStorageKeyTranslatingIndex, IUtilityIndex {

	/** Sub store namespace for size keys. */
	private static final String SIZE_NAMESPACE_KEY = "s";
	/** Sub store namespace for element keys. */
	private static final String ELEMENT_NAMESPACE_KEY = "e";

	/** Store to hold the sizes. */
	private final DelegatingPartitionStore sizeStore;
	/** Store to hold the elements. */
	private final DelegatingPartitionStore elementStore;

	/** The serializer used to convert elements to byte arrays and back. */
	private final ISerializer<T, byte[]> serializer;

	/** The number of elements that should be put into one batch for store keys. */
	private final int batchSize;

	/** Private constructor. */
	private ScatteredCollectionIndex(IStore store, ISerializer<T, byte[]> serializer, int batchSize) {
		// A batch size below 1 would make get divide by zero in sizeValue % batchSize, and its
		// full-batch loop would never advance.
		if (batchSize < 1) {
			throw new IllegalArgumentException(
					"%s (%d) must be at least 1".formatted("batchSize", batchSize));
		}
		// Both partitions wrap the same store, and the "s" and "e" namespaces keep a list's size
		// key apart from its element keys.
		this.sizeStore = new DelegatingPartitionStore(store, SIZE_NAMESPACE_KEY);
		this.elementStore = new DelegatingPartitionStore(store, ELEMENT_NAMESPACE_KEY);
		this.serializer = serializer;
		this.batchSize = batchSize;
	}

	/** Create a new index backed by the given store using serializable objects. */
	public static <T extends Serializable> ScatteredCollectionIndex<T> forSerializable(IStore store, int batchSize) {
		return new ScatteredCollectionIndex<>(store, ISerializer.forSerializable(), batchSize);
	}

	/**
	 * Create a new index backed by the given store using the given {@link ISerializer} for the elements.
	 */
	public static <T> ScatteredCollectionIndex<T> of(IStore store, ISerializer<T, byte[]> serializer, int batchSize) {
		return new ScatteredCollectionIndex<>(store, serializer, batchSize);
	}

	/** Store the given collection for the given key. */
	public void put(byte[] key, Collection<? extends T> elements) throws StorageException {
		// The old size must be read before it is overwritten, because it tells which trailing
		// elements have to be removed afterwards.
		Optional<Integer> oldSize = getExistingSize(key);
		int oldSizeUnwrapped = oldSize.orElse(0);

		// write size first, so that if anything goes wrong later on, reads will try to read too many elements (which
		// will result in exceptions), instead of too few, which would result in incorrect data returned from the
		// get-methods
		sizeStore.put(key, ByteArrayUtils.intToByteArray(elements.size()));

		// Split into batches and put those
		int index = 0;
		// Element i is stored under the parent key plus index i. For example, 7 elements with
		// batchSize 3 go out in three store calls of 3, 3 and 1 entries, at indexes 0 to 6.
		for (Iterable<? extends T> batch : partition(elements, batchSize)) {
			PairList<byte[], byte[]> batchMap = new PairList<>();
			for (T element : batch) {
				byte[] elementKey = elementIndex(key, index++);
				byte[] value = serializer.serialize(element);
				batchMap.add(elementKey, value);
			}
			elementStore.put(batchMap);
		}

		// If the new collection is shorter than the old one, clean up the excess elements
		elementStore.remove(IntStream.range(elements.size(), oldSizeUnwrapped).mapToObj(i -> elementIndex(key, i))
				.toList());
	}

	/** Get the list for the given key. */
	public Optional<List<T>> get(byte[] key) throws StorageException {
		Optional<Integer> size = getExistingSize(key);
		if (size.isEmpty()) {
			return Optional.empty();
		}
		int sizeValue = size.get();

		List<T> result = new ArrayList<>(sizeValue);

		// Loads only complete batches, then loads the rest at result.size(). For example, size 7
		// and batchSize 3 load indexes 0-2 and 3-5, then 1 element at 6. When the size is a
		// multiple of batchSize, the last call loads 0 elements. This relies on the store
		// returning one value per requested key.
		for (int i = 0; i + batchSize <= sizeValue; i += batchSize) {
			loadElements(key, i, batchSize, result);
		}
		// load final, potentially non-full batch
		loadElements(key, result.size(), sizeValue % batchSize, result);

		return Optional.of(result);
	}

	/** Load a batch of elements and add the loaded elements to the given list. */
	private void loadElements(byte[] key, int startIndex, int numberOfElements, List<T> result) throws StorageException {
		List<byte[]> keyList = new ArrayList<>(numberOfElements);
		for (int i = 0; i < numberOfElements; i++) {
			keyList.add(elementIndex(key, startIndex + i));
		}

		List<byte[]> elementValues = elementStore.get(keyList);
		for (byte[] elementBytes : elementValues) {
			result.add(serializer.deserialize(elementBytes));
		}
	}

	/** Adds the element at the end of the list for the given key. */
	public void addElement(byte[] key, T element) throws StorageException {
		addElements(key, Collections.singletonList(element));
	}

	/** Adds the given elements at the end of the list for the given key. */
	public void addElements(byte[] key, Collection<T> elements) throws StorageException {
		// A missing key counts as an empty list, so appending to an unknown key creates it
		// starting at index 0.
		int numberOfExistingElements = getExistingSize(key).orElse(0);

		for (Iterable<T> batch : partition(elements, batchSize)) {
			PairList<byte[], byte[]> list = new PairList<>(batchSize);
			for (T element : batch) {
				// After the loop this counter holds the new total size, which is written below.
				byte[] elementIndex = elementIndex(key, numberOfExistingElements++);
				byte[] value = serializer.serialize(element);
				list.add(elementIndex, value);
			}
			elementStore.put(list);
		}

		// Unlike put, the size is written last. If a batch fails, the old size stays and reads
		// return the previous list. Stray elements past that size are overwritten by the next
		// append, because it starts at the old size.
		sizeStore.put(key, ByteArrayUtils.intToByteArray(numberOfExistingElements));
	}

	/**
	 * Get a single element without having to load the entire list. This might be beneficial for indexes where the
	 * respective lists might get very large.
	 */
	public T getElement(byte[] key, int index) throws IndexOutOfBoundsException, NoSuchElementException,
			StorageException {
		// A negative index is rejected before any store access. A missing key gives
		// NoSuchElementException rather than IndexOutOfBoundsException.
		if (index < 0) {
			throw new IndexOutOfBoundsException(index);
		}

		int numberOfExistingElements = getExistingSize(key).orElseThrow(() -> new NoSuchElementException("No such key"));

		if (index >= numberOfExistingElements) {
			throw new IndexOutOfBoundsException(index);
		}

		byte[] element = elementStore.get(elementIndex(key, index));
		return serializer.deserialize(element);
	}

	/** Returns all keys for which a list is stored. */
	public List<byte[]> listKeys() throws StorageException {
		return StorageUtils.listKeys(sizeStore);
	}

	/** Removes the values for the given key. */
	public void remove(byte[] key) throws StorageException {
		// A missing key counts as size 0, so only the size entry is removed, and that entry is
		// absent anyway.
		int numberOfExistingElements = getExistingSize(key).orElse(0);

		// Elements go before the size entry. A failure in between leaves the key in listKeys, and
		// reads then fail instead of the elements being left without a size key.
		elementStore.remove(
				IntStream.range(0, numberOfExistingElements).mapToObj(i -> elementIndex(key, i)).toList());
		sizeStore.remove(key);
	}

	/** Remove all entries. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(sizeStore);
		StorageUtils.clearStore(elementStore);
	}

	/** Create a key for a single element of the list */
	private static byte[] elementIndex(byte[] parentKey, int index) {
		// The index is appended as the int encoding from ByteArrayUtils. resolveToPublicKeys
		// assumes this suffix is 4 bytes long and strips exactly that many.
		return ByteArrayUtils.concat(parentKey, ByteArrayUtils.intToByteArray(index));
	}

	/**
	 * An empty list is stored as size 0 and yields Optional.of(0). Only a key with no size entry
	 * yields empty, so get can tell an empty list from an absent key.
	 */
	private Optional<Integer> getExistingSize(byte[] parentKey) throws StorageException {
		return Optional.ofNullable(sizeStore.get(parentKey)).map(ByteArrayUtils::byteArrayToInt);
	}

	/**
	 * The batches share one source iterator and are lazy. Each batch must be iterated once, fully
	 * and in order. Iterating a batch again yields the next elements instead of the same ones.
	 */
	private static <E> Iterable<Iterable<E>> partition(Iterable<E> elements, int batchSize) {
		Objects.requireNonNull(elements, "elements");
		if (batchSize < 1) {
			throw new IllegalArgumentException(batchSize + " must be greater than 0");
		}
		return () -> new PartitionedIterator<>(elements.iterator(), batchSize);
	}

	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> internalKeys) {
		Set<StorageKey> publicKeys = new HashSet<>();
		for (StorageKey key : internalKeys) {
			byte[] keyBytes = key.getKey();
			// Size keys map straight back to their public key. Element keys first lose their index
			// suffix.
			if (sizeStore.isFromThisPartition(keyBytes)) {
				publicKeys.add(new StorageKey(sizeStore.getOriginalKey(keyBytes)));
			} else if (elementStore.isFromThisPartition(keyBytes)) {
				// Strip the last 4 bytes (the index)
				byte[] baseKey = Arrays.copyOfRange(keyBytes, 0, keyBytes.length - 4);
				publicKeys.add(new StorageKey(elementStore.getOriginalKey(baseKey)));
			} else {
				// Keys from neither partition belong to another index and are rejected.
				throw new IllegalArgumentException("The key '%s' is not associated with this index.".formatted(key));
			}
		}
		return publicKeys;
	}

	@Override
	public IStore getWrappedStore() {
		// Both partitions wrap the same store, so the size partition's base store stands for the
		// whole index.
		return sizeStore.getBaseStore();
	}

	/** Iterator that iterates over chunks of elements of the underlying iterator */
	private static class PartitionedIterator<E> implements Iterator<Iterable<E>> {
		private final Iterator<E> delegate;
		private final int partitionSize;

		public PartitionedIterator(Iterator<E> delegate, int partitionSize) {
			this.delegate = delegate;
			this.partitionSize = partitionSize;
		}

		@Override
		public boolean hasNext() {
			// Another batch exists exactly while the source still has elements, so a batch is
			// never empty.
			return delegate.hasNext();
		}

		@Override
		public Iterable<E> next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// Each call to iterator() makes a new counter over the shared delegate, so batch
			// boundaries depend on how far earlier batches were consumed.
			return () -> new CountingIterator<>(delegate, partitionSize);
		}
	}

	/** Limits the maximum number of elements returned by an underlying iterator */
	private static class CountingIterator<E> implements Iterator<E> {
		private final Iterator<E> delegate;
		private final int maximumElements;
		private int count;

		public CountingIterator(Iterator<E> delegate, int maximumElements) {
			this.delegate = delegate;
			this.maximumElements = maximumElements;
			this.count = 0;
		}

		@Override
		public boolean hasNext() {
			// The delegate is asked first, and the count limits each batch to maximumElements.
			return delegate.hasNext() && count < maximumElements;
		}

		@Override
		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			count++;
			return delegate.next();
		}
	}
}
