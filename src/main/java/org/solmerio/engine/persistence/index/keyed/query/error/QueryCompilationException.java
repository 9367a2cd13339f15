package org.solmerio.engine.persistence.index.keyed.query.error;

/**
 * Exception indicating that a parsed query could not be compiled, e.g. because an attribute has the wrong type or a
 * value cannot be converted.
 */
public class QueryCompilationException extends Exception {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** The part of the query text that caused the failure. */
	private final String text;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the description of the failure.
	 * @param text
	 *            the part of the query text (attribute, value, type name) that caused the failure.
	 */
	public QueryCompilationException(String message, String text) {
		super(message);
		this.text = text;
	}

	/** Returns the part of the query text that caused the failure. */
	public String getText() {
		return text;
	}
}
