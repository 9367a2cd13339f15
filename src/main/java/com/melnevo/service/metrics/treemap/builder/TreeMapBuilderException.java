package com.melnevo.service.metrics.treemap.builder;

/**
 * Thrown when a treemap cannot be built, e.g. because no data is available
 * for the requested path or the value range cannot be determined.
 */
public class TreeMapBuilderException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		super(message);
	}

	/** Constructor. */
	public TreeMapBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
