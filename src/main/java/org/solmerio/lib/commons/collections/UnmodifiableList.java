package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Read-only view of a {@link List}. Reading operations are delegated to the wrapped list, mutating operations throw an
 * {@link UnsupportedOperationException}. Equality and hash code are those of the wrapped list.
 *
 * @param <E>
 *            the element type
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E> {

	/** The wrapped list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<E> list) {
		super(list);
		this.list = list;
	}

	/** Returns an unmodifiable view of the given list. */
	public static <E> UnmodifiableList<E> of(List<E> list) {
		return new UnmodifiableList<>(list);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public E getFirst() {
		return list.getFirst();
	}

	@Override
	public E getLast() {
		return list.getLast();
	}

	@Override
	public UnmodifiableListIterator<E> listIterator() {
		return new UnmodifiableListIterator<>(list.listIterator());
	}

	@Override
	public UnmodifiableListIterator<E> listIterator(int index) {
		return new UnmodifiableListIterator<>(list.listIterator(index));
	}

	/** Returns an unmodifiable view of the given range of the wrapped list. */
	@Override
	public UnmodifiableList<E> subList(int fromIndex, int toIndex) {
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}

	/** Returns an unmodifiable view of the wrapped list in reverse order. */
	@Override
	public UnmodifiableList<E> reversed() {
		return new UnmodifiableList<>(list.reversed());
	}

	/** Operation is not supported. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void addFirst(E e) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void addLast(E e) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public E removeFirst() {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public E removeLast() {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void replaceAll(UnaryOperator<E> operator) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void sort(Comparator<? super E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || list.equals(obj);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}
}
