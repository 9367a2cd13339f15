package org.solmerio.engine.core.stream;

/**
 * Basic iterator interface allowing for exceptional throwing on all operations.
 *
 * <p>
 * <b>Note</b>: This class has no pendant in the JDK.
 *
 * @param <T> the type of elements
 * @param <E> the type of exceptions thrown
 */
public interface IIteratorWithException<T, E extends Exception> extends AutoCloseable {

	/**
	 * Return if the iteration has a next element.
	 *
	 * @throws E also passed to consumer methods
	 */
	boolean hasNext() throws E;

	/**
	 * Return the next element.
	 *
	 * @throws NoSuchElementException is the iterator has no next element
	 * @throws E also passed to consumer methods
	 */
	T next() throws E;

	/**
	 * Close the iterator and release any resources.
	 *
	 * @throws E also passed to consumer methods
	 */
	@Override
	void close() throws E;

}
