package com.melnevo.commons.service.client;

import java.net.URI;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * An exception originating from a call against a REST service.
 */
public class ServiceCallException extends Exception {

	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/** The status message returned by the service. */
	private String statusMessage = null;

	/** The statusCode returned by the service. */
	private int statusCode = 0;

	/** The response body returned by the service. */
	private String responseBody = null;

	/**
	 * Creates a new exception using the given information.
	 */
	public ServiceCallException(URI url, String statusMessage, int statusCode, String responseBody) {
		// The message is built from the raw arguments before the fields are set. The field keeps
		// the original status message, even when the text shows a placeholder.
		this(formatMessage(url, statusMessage, statusCode, responseBody));
		this.statusMessage = statusMessage;
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	/**
	 * Calculates the exception message using status and responseBody.
	 */
	private static String formatMessage(URI url, String statusMessage, int statusCode, String responseBody) {
		// For example, status 503 with an empty message and body "busy" gives "...: 503 (the
		// server did not provide a detailed message).\nbusy".
		if (StringUtils.isEmpty(statusMessage)) {
			statusMessage = "(the server did not provide a detailed message)";
		}
		String message = "Request to '" + url + "' was not successful: " + statusCode + " " + statusMessage + ".";

		// The body goes on its own line after the summary, and only when it is not empty.
		if (!StringUtils.isEmpty(responseBody)) {
			message += "\n" + responseBody;
		}
		return message;
	}

	/** Creates exception with the given error message. */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Creates exception with the given error message and status code. */
	public ServiceCallException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * Creates exception with the given error message and cause.
	 */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates exception with the given cause.
	 */
	public ServiceCallException(Throwable cause) {
		// The cause's message may be null and becomes this message unchanged; the status code
		// stays 0. A null cause throws NullPointerException here.
		this(cause.getMessage(), cause);
	}

	/** Returns the status message returned by the service. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Returns the statusCode returned by the service. */
	public int getStatusCode() {
		// 0 means no status code was given, as with every constructor that does not take one.
		return statusCode;
	}

	/** Returns whether the service call failed because of a 404 'page not found' error. */
	public boolean isHttp404() {
		return statusCode == 404;
	}

	/**
	 * Returns the response body returned by the service.
	 */
	public String getResponseBody() {
		return responseBody;
	}
}
