package org.solmerio.engine.service.error;

/**
 * Thrown if unsupported media types are uploaded for ingestion via the REST API
 */
public class UnsupportedMediaTypeException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public UnsupportedMediaTypeException(String message) {
		// Status 415 is sent for uploads whose media type cannot be ingested.
		super(message, 415);
	}

}
