package org.solmerio.engine.service.shared.client;

import java.net.URI;

import org.solmerio.lib.commons.string.StringUtils;

/** Wraps an http call to a service, that was not successful. */
public class ServiceCallException extends Exception {

	/** Unique ID for this class. */
	private static final long serialVersionUID = 1L;

	private String statusMessage = null;
	/**
	 * Stays 0 when the exception was not built from an HTTP status, as in the message and cause
	 * constructors.
	 */
	private int statusCode = 0;
	private String requestBody = null;

	/** Constructor with URI and status code */
	public ServiceCallException(URI url, String statusMessage, int statusCode, String requestBody) {
		// The message must be built before this object exists, so the fields are assigned after
		// delegating.
		this(formatMessage(url, statusMessage, statusCode, requestBody));
		this.statusMessage = statusMessage;
		this.statusCode = statusCode;
		this.requestBody = requestBody;
	}

	/** Constructor */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Constructor with cause */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor with cause */
	public ServiceCallException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	private static String formatMessage(URI url, String statusMessage, int statusCode, String requestBody) {
		String message = "Request to '" + url + "' was not successful: " + statusCode + " " + statusMessage;
		// The body is appended on a new line only when it is non-empty. For example, status 404
		// "Not Found" with no body gives "... was not successful: 404 Not Found".
		if (!StringUtils.isEmpty(requestBody)) {
			message += "\n" + requestBody;
		}
		return message;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getRequestBody() {
		return requestBody;
	}
}
