package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Read-only view of a {@link Collection}. All reading operations are delegated to the wrapped collection (so changes
 * to it are visible through this view); all mutating operations throw an {@link UnsupportedOperationException}.
 * Serializable (with the wrapped collection), as serialized index values hold such views.
 *
 * @param <E>
 *            the element type
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The wrapped collection. */
	protected final Collection<E> collection;

	/** Constructor. */
	public UnmodifiableCollection(Collection<E> collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Underlying collection may not be null!");
		}
		this.collection = collection;
	}

	@Override
	public int size() {
		return collection.size();
	}

	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	@Override
	public UnmodifiableIterator<E> iterator() {
		return new UnmodifiableIterator<>(collection.iterator());
	}

	@Override
	public Spliterator<E> spliterator() {
		return collection.spliterator();
	}

	@Override
	public Stream<E> stream() {
		return collection.stream();
	}

	@Override
	public Stream<E> parallelStream() {
		return collection.parallelStream();
	}

	@Override
	public void forEach(Consumer<? super E> action) {
		collection.forEach(action);
	}

	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	@Override
	public <T> T[] toArray(IntFunction<T[]> generator) {
		return collection.toArray(generator);
	}

	/** Operation is not supported. */
	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return collection.toString();
	}
}
