package org.solmerio.lib.commons.factory;

/**
 * A factory creating objects of type {@code T} from a parameter.
 *
 * @param <T>
 *            the type of the created objects
 * @param <P>
 *            the type of the parameter
 * @param <X>
 *            the exception thrown if creation fails
 */
@FunctionalInterface
public interface IParameterizedFactory<T, P, X extends Exception> {

	/** Creates an object for the given parameter. */
	T create(P parameter) throws X;
}
