package org.solmerio.engine.service.shared.client;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.service.shared.EMimeType;

/** {@code HttpRequest} provides methods for performing requests against any server */
public class HttpRequest<T> {

	/**
	 * Helper to perform an HttpClient request that can be passed a lambda (i.e. {@link HttpRequest} method) and then
	 * closes the client structure afterwards
	 */
	public static <T> T withHttpClient(CloseableHttpClient client, ServiceClientCallable<T> callable)
			throws ServiceCallException {
		// The client is closed once the callable returns or throws, so the callable must not keep
		// or return it for later use.
		try (CloseableHttpClient httpClient = client) {
			return callable.call(httpClient);
		} catch (IOException exception) {
			// Only closing can throw IOException here, because the callable itself declares only
			// ServiceCallException.
			throw new ServiceCallException("Problem closing HTTP client: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Helper to perform an HttpClient request that can be passed a lambda (i.e. {@link HttpRequest} method) and then
	 * closes the client structure afterwards
	 */
	public static <T> T with(ServerDetails serverDetails, ServiceClientCallable<T> callable) throws ServiceCallException {
		// A new client is built from the server details for each call and closed afterwards, so no
		// client is shared between calls.
		return withHttpClient(ServiceClientUtils.getHttpClient(serverDetails), callable);
	}

	/** Creates a callable to perform an HttpClient GET request. */
	public static <R> ServiceClientCallable<R> get(IDeserializationFormat<R> deserializationFormat, String uri) {
		return execute(new HttpGet(uri), deserializationFormat);
	}

	/** Creates a callable to perform an HttpClient POST request. */
	public static <S, T extends S, R> ServiceClientCallable<R> post(ISerializationFormat<S> serializationFormat,
			T data, IDeserializationFormat<R> deserializationFormat, String uri) {
		return execute(new HttpPost(uri), serializationFormat, data, deserializationFormat);
	}

	/** Creates a callable to perform an HttpClient POST request. */
	public static <R> ServiceClientCallable<R> post(IDeserializationFormat<R> deserializationFormat, String uri) {
		return execute(new HttpPost(uri), deserializationFormat);
	}

	/** Creates a callable to perform an HttpClient PUT request. */
	public static <S, T extends S, R> ServiceClientCallable<R> put(ISerializationFormat<S> serializationFormat, T data,
			IDeserializationFormat<R> deserializationFormat, String uri) {
		return execute(new HttpPut(uri), serializationFormat, data, deserializationFormat);
	}

	/** Creates a callable to perform an HttpClient PUT request without a request body. */
	@Deprecated
	public static <R> ServiceClientCallable<R> put(IDeserializationFormat<R> deserializationFormat, String uri) {
		// Sends a PUT without a request body.
		return execute(new HttpPut(uri), deserializationFormat);
	}

	/** Creates a callable to perform an HttpClient DELETE request. */
	public static <R> ServiceClientCallable<R> delete(IDeserializationFormat<R> deserializationFormat, String uri) {
		return execute(new HttpDelete(uri), deserializationFormat);
	}

	private static <R> ServiceClientCallable<R> execute(HttpRequestBase httpRequest,
			IDeserializationFormat<R> deserializationFormat) {
		// The request object is created once, when the callable is built, and every run of the
		// callable reuses it. An empty MIME type is passed on as null.
		return client -> ServiceClientUtils.executeRequest(client, httpRequest,
				deserializationFormat.getMimeType().orElse(null), deserializationFormat::deserialize);
	}

	private static <S, T extends S, R> ServiceClientCallable<R> execute(HttpEntityEnclosingRequestBase httpRequest,
			ISerializationFormat<S> serializationFormat, T data, IDeserializationFormat<R> deserializationFormat) {
		// Content-Type is set only when the format names a type. Multipart names none, so the
		// caller must set a header that carries the boundary.
		serializationFormat.getMimeType()
				.ifPresent(mimeType -> httpRequest.setHeader("Content-Type", mimeType.getType()));
		// The body is serialized when the callable is built, not when it runs, so serialization
		// errors surface at build time.
		httpRequest.setEntity(serializationFormat.toHttpEntity(data));
		return execute(httpRequest, deserializationFormat);
	}

}
