package org.solmerio.lib.commons.collections;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Read-only view of an {@link Iterator}: iterates the wrapped iterator, but {@link #remove()} throws an
 * {@link UnsupportedOperationException}.
 *
 * @param <E>
 *            the element type
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

	/** The wrapped iterator. */
	private final Iterator<? extends E> iterator;

	/** Constructor. */
	public UnmodifiableIterator(Iterator<? extends E> iterator) {
		if (iterator == null) {
			throw new IllegalArgumentException("Underlying iterator may not be null!");
		}
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public E next() {
		return iterator.next();
	}

	@Override
	public void forEachRemaining(Consumer<? super E> action) {
		iterator.forEachRemaining(action);
	}

	/** Operation is not supported. */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
