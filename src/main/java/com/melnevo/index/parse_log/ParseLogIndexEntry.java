package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Parse log entry. Entries that are actually stored in the {@link ParseLogIndex}
 * are {@link DetailedParseLogEntry}
 */
public class ParseLogIndexEntry implements Serializable {

	/** SUID */
	private static final long serialVersionUID = 1L;

	/** The message of this log entry. */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	public ParseLogIndexEntry(String message) {
		this.message = message;
	}

	/** Clone constructor. */
	public ParseLogIndexEntry(ParseLogIndexEntry entry) {
		// Copies only the message. Fields of subclasses such as DetailedParseLogEntry are not
		// carried over.
		this.message = entry.message;
	}

	/** Gets the message of this log entry. */
	public String getMessage() {
		return message;
	}
}
