package org.solmerio.engine.service.shared.client;

import org.apache.http.client.HttpClient;

/**
 * Represents a function that accepts HttpClient and returns a value. This can be used as alternative to lambda
 * expressions. This is a functional interface whose functional method is {@link #call(HttpClient)}.
 *
 * @see HttpRequest
 */
@FunctionalInterface
public interface ServiceClientCallable<T> {

	/** Call function that takes desired HttpClient as its argument */
	T call(HttpClient client) throws ServiceCallException;
}
