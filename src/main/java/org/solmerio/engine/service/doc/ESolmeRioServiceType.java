package org.solmerio.engine.service.doc;

/**
 * Indicates how much user interface a service has.
 */
public enum ESolmeRioServiceType {

	/** Core service. Provides URLs for information retrieval. */
	CORE("core service"),

	/** Web UI providing user interaction possibilities. */
	WEB_UI("Web UI"),

	/** Auxiliary services mainly used for debugging. */
	DEBUG("debug service");

	/** The name writen in documentation. */
	private final String documentationName;

	/** Private constructor */
	private ESolmeRioServiceType(String documentationName) {
		// This text appears in the generated service docs, e.g. "(Web UI)" next to a table of
		// contents entry.
		this.documentationName = documentationName;
	}

	/** Getter for documentationName. */
	public String getDocumentationName() {
		return documentationName;
	}

}
