package org.solmerio.engine.persistence.store;

/**
 * An iterator for objects to be fetched from a data store. Iterator is allowed to throw an
 * exception when either checking for next or actually obtaining the next element.
 */
public interface StorageIterator<T, E extends Exception> {

	/** Fetches whether there is a next element. */
	boolean hasNext() throws StorageException, E;

	/** Obtains the next element. */
	T next() throws StorageException, E;

}
