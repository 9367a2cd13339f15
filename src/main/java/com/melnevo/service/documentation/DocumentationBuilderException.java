package com.melnevo.service.documentation;

/** Exception thrown if the documentation (e.g. of an analysis profile) cannot be built. */
public class DocumentationBuilderException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public DocumentationBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
