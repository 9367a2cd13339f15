package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A parse log entry. */
@ExportToJavaScript
public class ParseLogIndexEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The error message. */
	@JsonProperty("message")
	private final String message;

	public ParseLogIndexEntry(String message) {
		this.message = message;
	}

	/**
	 * Copies only the message. Fields a subclass adds are not carried over from the source.
	 */
	public ParseLogIndexEntry(ParseLogIndexEntry entry) {
		this.message = entry.message;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}
}
