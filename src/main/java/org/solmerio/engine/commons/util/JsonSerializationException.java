package org.solmerio.engine.commons.util;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown if JSON can not be read into objects or objects can not be written as
 * JSON.
 */
public class JsonSerializationException extends SolmeRioException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public JsonSerializationException(String message) {
		super(message);
	}

	/** Creates an exception with the given message and cause. */
	public JsonSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
