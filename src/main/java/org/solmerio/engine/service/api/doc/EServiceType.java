package org.solmerio.engine.service.api.doc;

/** Types of REST services as used in {@link ServiceType}. */
public enum EServiceType {

	/** End-point for general API calls. */
	API("API"),

	/** End-point used exclusively by the Web UI. */
	WEB_UI("Web UI"),

	/**
	 * End-point used exclusively for debugging purposes.
	 */
	DEBUG("Debug service");

	/**
	 * The name in documentation.
	 */
	private final String documentationName;

	/**
	 * The documentation name is fixed per constant; for example, WEB_UI becomes "Web UI".
	 */
	EServiceType(String documentationName) {
		this.documentationName = documentationName;
	}

	/**
	 * The name in the documentation.
	 */
	public String getDocumentationName() {
		return documentationName;
	}
}
