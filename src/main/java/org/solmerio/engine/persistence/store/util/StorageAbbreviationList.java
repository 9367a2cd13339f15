package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableListIterator;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Immutable wrapper class around a list of {@link StorageAbbreviation}. This class contains operations that are common
 * for entire lists like determining the serialized, byte-level representation or creating the list from the serialized
 * bytes.
 * <p>
 * This class should be used in all places, where lists of {@link StorageAbbreviation} are serialized, so that the
 * semantics of that are well-defined across the place where you written locations and the place where you read
 * locations.
 * <p>
 * The implementation is an {@link UnmodifiableList} directly forwarding to the underlying implementation. See the
 * javadoc of {@link List} and {@link UnmodifiableList} for details on the methods.
 */
@Unmodifiable
public final class StorageAbbreviationList implements List<StorageAbbreviation> {

	/** The actual list implementation that we are forwarding to. */
	// while we ensure that this class is immutable, we wrap the list into an
	// UnmodifiableList
	// to prevent modifications through direct access to the underlying instance.
	@SuppressWarnings("Immutable")
	private final UnmodifiableList<StorageAbbreviation> abbreviations;

	/**
	 * The given list is wrapped, not copied, so callers must hand over a list nobody else keeps
	 * mutating; the public factories pass a fresh copy for that reason.
	 */
	StorageAbbreviationList(List<StorageAbbreviation> abbreviations) {
		this.abbreviations = UnmodifiableList.of(abbreviations);
	}

	/** Creates a new instance from {@link StorageAbbreviation} instances. */
	public static StorageAbbreviationList of(StorageAbbreviation... abbreviations) {
		return of(Arrays.asList(abbreviations));
	}

	/** Creates a new instance from a collection of {@link StorageAbbreviation}. */
	public static StorageAbbreviationList of(Collection<StorageAbbreviation> abbreviations) {
		// Copies the collection first so later changes to the caller's collection cannot show
		// through this immutable list.
		return new StorageAbbreviationList(new ArrayList<>(abbreviations));
	}

	/** Simple representation as byte array. */
	public byte[] toByteArray() {
		// Each abbreviation takes exactly four bytes, so three entries give a twelve-byte array;
		// an empty list gives an empty array.
		byte[] result = new byte[abbreviations.size() * 4];

		int offset = 0;
		for (StorageAbbreviation abbreviation : abbreviations) {
			// Advances by the byte count each write reports, which is four here, so entries are
			// laid out back to back in list order.
			offset += abbreviation.writeTo(result, offset);
		}

		return result;
	}

	/** Returns the serialized form of all {@link StorageAbbreviation} instances. */
	public List<byte[]> toByteArrays() {
		List<byte[]> result = new ArrayList<>(abbreviations.size());
		for (StorageAbbreviation abbreviation : abbreviations) {
			result.add(abbreviation.toByteArray());
		}
		return result;
	}

	/** Inverse to {@link #toByteArray()}. */
	public static StorageAbbreviationList of(byte[] value) {
		// Reads the whole array from offset zero, so its length must be a multiple of four.
		return StorageAbbreviationList.readFrom(value, 0);
	}

	/**
	 * Reads an instance from the given offset in the given byte array. The reading will start at the given offset and
	 * will determine the length of the list by the value array.
	 */
	public static StorageAbbreviationList readFrom(byte[] value, int offset) {
		// Takes every byte from the offset to the end; an offset equal to the array length yields
		// an empty list.
		return readFrom(value, offset, value.length - offset);
	}

	/**
	 * Reads an instance from the given offset with a specific length in the given byte array.
	 */
	public static StorageAbbreviationList readFrom(byte[] value, int offset, int length) {
		// Rejects ranges that run past the array end before any entry is read, so no partial list
		// is built.
		if (value.length - offset < length) {
			throw new IllegalArgumentException(
					"Provided value of length %d does not have %d bytes to read starting at offset %d"
							.formatted(value.length, length, offset));
		}

		// A trailing partial entry would be silently dropped by the division below, so such
		// lengths are refused; for example ten bytes fail, eight bytes give two entries.
		if (length % 4 != 0) {
			throw new IllegalArgumentException(
					"The length of %d is not a multiple of %d".formatted(length, 4));
		}
		int count = length / 4;
		List<StorageAbbreviation> abbreviations = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Entry i starts at offset plus four times i, matching the layout written by
			// toByteArray.
			abbreviations.add(StorageAbbreviation.readFrom(value, offset + i * 4));
		}
		return new StorageAbbreviationList(abbreviations);
	}

	/**
	 * Provides an {@link ISerializer} for adding {@link StorageAbbreviationList} to the index or raw store.
	 * <p>
	 * This method is virtually equal to method references {@code StorageAbbreviationList::toByteArray} and
	 * {@code StorageAbbreviationList::of} respectively, but is needed for them to type check properly.
	 */
	public static ISerializer<StorageAbbreviationList, byte[]> serializer() {
		return ISerializer.of(StorageAbbreviationList::toByteArray, StorageAbbreviationList::of);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Compares the wrapped lists directly when both sides are this type.
		if (o instanceof StorageAbbreviationList that) {
			return this.abbreviations.equals(that.abbreviations);
		}
		// we want equality semantics to be compatible to the UnmodifiableList implementation and the underlying list
		// implementation, so forward to it.
		return abbreviations.equals(o);
	}

	@Override
	public int hashCode() {
		// Uses the wrapped list's hash so equal lists of either kind hash alike, matching the
		// forwarding in equals.
		return abbreviations.hashCode();
	}

	@Override
	public String toString() {
		return abbreviations.toString();
	}

	@Override
	public StorageAbbreviationList reversed() {
		// Wraps the reversed view again so callers keep the StorageAbbreviationList type and its
		// serialization methods.
		return new StorageAbbreviationList(abbreviations.reversed());
	}

	@Override
	public @NonNull StorageAbbreviationList subList(int fromIndex, int toIndex) {
		// Returns this type rather than a plain list so the slice can still be serialized.
		return new StorageAbbreviationList(abbreviations.subList(fromIndex, toIndex));
	}

	@Override
	public @NonNull UnmodifiableListIterator<StorageAbbreviation> listIterator() {
		return abbreviations.listIterator();
	}

	@Override
	public @NonNull UnmodifiableListIterator<StorageAbbreviation> listIterator(int index) {
		return abbreviations.listIterator(index);
	}

	@Override
	@Deprecated
	public boolean add(StorageAbbreviation storageAbbreviation) {
		// All mutators below forward to the unmodifiable list and are deprecated so callers see at
		// compile time that they are not meant to be used.
		return abbreviations.add(storageAbbreviation);
	}

	@Override
	@Deprecated
	public boolean remove(Object o) {
		return abbreviations.remove(o);
	}

	@Override
	@Deprecated
	public boolean addAll(@NonNull Collection<? extends StorageAbbreviation> c) {
		return abbreviations.addAll(c);
	}

	@Override
	@Deprecated
	public boolean addAll(int index, @NonNull Collection<? extends StorageAbbreviation> c) {
		return abbreviations.addAll(index, c);
	}

	@Override
	@Deprecated
	public boolean removeAll(@NonNull Collection<?> c) {
		return abbreviations.removeAll(c);
	}

	@Override
	@Deprecated
	public boolean retainAll(@NonNull Collection<?> c) {
		return abbreviations.retainAll(c);
	}

	@Override
	@Deprecated
	public void replaceAll(@NonNull UnaryOperator<StorageAbbreviation> operator) {
		abbreviations.replaceAll(operator);
	}

	@Override
	@Deprecated
	public void sort(Comparator<? super StorageAbbreviation> c) {
		abbreviations.sort(c);
	}

	@Override
	@Deprecated
	public void clear() {
		abbreviations.clear();
	}

	@Override
	@Deprecated
	public StorageAbbreviation set(int index, StorageAbbreviation element) {
		return abbreviations.set(index, element);
	}

	@Override
	@Deprecated
	public void add(int index, StorageAbbreviation element) {
		abbreviations.add(index, element);
	}

	@Override
	@Deprecated
	public StorageAbbreviation remove(int index) {
		return abbreviations.remove(index);
	}

	@Override
	@Deprecated
	public void addFirst(StorageAbbreviation storageAbbreviation) {
		abbreviations.addFirst(storageAbbreviation);
	}

	@Override
	@Deprecated
	public void addLast(StorageAbbreviation storageAbbreviation) {
		abbreviations.addLast(storageAbbreviation);
	}

	@Override
	@Deprecated
	public StorageAbbreviation removeFirst() {
		return abbreviations.removeFirst();
	}

	@Override
	@Deprecated
	public StorageAbbreviation removeLast() {
		return abbreviations.removeLast();
	}

	@Override
	@Deprecated
	public boolean removeIf(@NonNull Predicate<? super StorageAbbreviation> filter) {
		return abbreviations.removeIf(filter);
	}

	@Override
	public int size() {
		return abbreviations.size();
	}

	@Override
	public boolean isEmpty() {
		return abbreviations.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return abbreviations.contains(o);
	}

	@Override
	public @NonNull UnmodifiableIterator<StorageAbbreviation> iterator() {
		return abbreviations.iterator();
	}

	@Override
	public @NonNull Object @NonNull [] toArray() {
		return abbreviations.toArray();
	}

	@Override
	public <T> @NonNull T @NonNull [] toArray(@NonNull T @NonNull [] a) {
		return abbreviations.toArray(a);
	}

	@Override
	public <T> T[] toArray(@NonNull IntFunction<T[]> generator) {
		return abbreviations.toArray(generator);
	}

	@Override
	public boolean containsAll(@NonNull Collection<?> c) {
		return abbreviations.containsAll(c);
	}

	@Override
	public StorageAbbreviation get(int index) {
		return abbreviations.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return abbreviations.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return abbreviations.lastIndexOf(o);
	}

	@Override
	public @NonNull Spliterator<StorageAbbreviation> spliterator() {
		return abbreviations.spliterator();
	}

	@Override
	public StorageAbbreviation getFirst() {
		return abbreviations.getFirst();
	}

	@Override
	public StorageAbbreviation getLast() {
		return abbreviations.getLast();
	}

	@Override
	public @NonNull Stream<StorageAbbreviation> stream() {
		return abbreviations.stream();
	}

	@Override
	public @NonNull Stream<StorageAbbreviation> parallelStream() {
		return abbreviations.parallelStream();
	}

	@Override
	public void forEach(Consumer<? super StorageAbbreviation> action) {
		abbreviations.forEach(action);
	}
}
