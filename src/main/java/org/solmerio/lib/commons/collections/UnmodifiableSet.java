package org.solmerio.lib.commons.collections;

import java.util.Set;

/**
 * Read-only view of a {@link Set}. Reading operations are delegated to the wrapped set, mutating operations throw an
 * {@link UnsupportedOperationException}. Equality and hash code are those of the wrapped set.
 *
 * @param <E>
 *            the element type
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	/** Constructor. */
	public UnmodifiableSet(Set<E> set) {
		super(set);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || collection.equals(obj);
	}

	@Override
	public int hashCode() {
		return collection.hashCode();
	}
}
