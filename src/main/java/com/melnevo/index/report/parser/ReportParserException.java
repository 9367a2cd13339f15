package com.melnevo.index.report.parser;

/**
 * Thrown when an external analysis report cannot be parsed, e.g. because it is malformed or
 * written in another format than the parser expects.
 */
public class ReportParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public ReportParserException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
