package org.solmerio.lib.commons.factory;

/**
 * A factory creating (or providing) objects of type {@code T}.
 *
 * @param <T>
 *            the type of the created objects
 * @param <X>
 *            the exception thrown if creation fails
 */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates (or provides) an object. */
	T create() throws X;
}
