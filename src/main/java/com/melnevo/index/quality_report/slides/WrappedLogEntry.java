/*
 * Copies the resolved user, raw author name, message and commit of a
 * UserResolvedRepositoryLogEntry into a serializable object whose fields map to fixed JSON keys.
 * The convenience constructor reads those four values from the log entry and passes them to the
 * Jackson creator, so both construction paths fill the fields the same way. All fields are final
 * and set once.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A wrapped Melnevo log entry for js export. */
@ExportToJavaScript
public class WrappedLogEntry implements Serializable {

	/** Property name for {@link #resolvedAuthor}. */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/** Property name for {@link #message}. */
	private static final String MESSAGE_PROPERTY = "message";

	/** Property name for {@link #commit}. */
	private static final String COMMIT_PROPERTY = "commit";

	/** Property name for {@link #author}. */
	private static final String AUTHOR_PROPERTY = "username";

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(COMMIT_PROPERTY)
	private final CommitDescriptor commit;

	/**
	 * May be null, as the creator parameter allows; the raw author string is stored independently
	 * of it.
	 */
	@Nullable
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	/**
	 * Written and read under the key "username", not "author", so JSON consumers must use that
	 * name.
	 */
	@JsonProperty(AUTHOR_PROPERTY)
	private final String author;

	/** Constructor */
	public WrappedLogEntry(UserResolvedRepositoryLogEntry logEntry) {
		// Argument order must match the creator: author comes before message, and both are
		// Strings, so swapping them would still compile.
		this(logEntry.getResolvedAuthor(), logEntry.getAuthor(), logEntry.getMessage(), logEntry.getCommit());
	}

	/**
	 * Jackson binds arguments by their property names, not by position, so the JSON key order does
	 * not matter.
	 */
	@JsonCreator
	public WrappedLogEntry(@Nullable @JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(AUTHOR_PROPERTY) String author, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
		this.resolvedAuthor = resolvedAuthor;
		this.author = author;
		this.message = message;
		this.commit = commit;
	}

}
