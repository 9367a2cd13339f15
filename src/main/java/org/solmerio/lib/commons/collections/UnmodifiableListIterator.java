package org.solmerio.lib.commons.collections;

import java.util.ListIterator;

/**
 * Read-only view of a {@link ListIterator}: navigates the wrapped iterator, but {@link #remove()},
 * {@link #set(Object)} and {@link #add(Object)} throw an {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            the element type
 */
public class UnmodifiableListIterator<E> extends UnmodifiableIterator<E> implements ListIterator<E> {

	/** The wrapped iterator. */
	private final ListIterator<? extends E> listIterator;

	/** Constructor. */
	public UnmodifiableListIterator(ListIterator<? extends E> listIterator) {
		super(listIterator);
		this.listIterator = listIterator;
	}

	@Override
	public boolean hasPrevious() {
		return listIterator.hasPrevious();
	}

	@Override
	public E previous() {
		return listIterator.previous();
	}

	@Override
	public int nextIndex() {
		return listIterator.nextIndex();
	}

	@Override
	public int previousIndex() {
		return listIterator.previousIndex();
	}

	/** Operation is not supported. */
	@Override
	public void set(E e) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void add(E e) {
		throw new UnsupportedOperationException();
	}
}
