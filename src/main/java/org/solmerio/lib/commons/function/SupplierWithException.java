package org.solmerio.lib.commons.function;

/**
 * A supplier that may throw a checked exception.
 *
 * @param <T>
 *            the type of the supplied result
 * @param <E>
 *            the type of the exception that may be thrown
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

	/** Returns a result. */
	T get() throws E;
}
