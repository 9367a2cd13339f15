package org.solmerio.engine.service.shared;

/**
 * Enumeration of MIME-types used by core services.
 */
public enum EMimeType {

	/** text/plain */
	PLAIN("text/plain"),

	/** text/xml */
	XML("text/xml"),

	/** application/json */
	JSON("application/json"),

	/** application/x-www-form-urlencoded */
	URL_ENCODED_FORM_DATA("application/x-www-form-urlencoded");

	/**
	 * MIME string as sent or compared on the wire, for example "application/json".
	 */
	private final String type;

	private EMimeType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
