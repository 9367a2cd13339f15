package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Represents a repository log entry. */
@ExportToJavaScript
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	/** */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of JSON revision property
	 */
	private static final String REVISION_PROPERTY = "revision";

	/**
	 * Name of JSON message property
	 */
	private static final String MESSAGE_PROPERTY = "message";

	/**
	 * Name of JSON author property
	 */
	private static final String AUTHOR_PROPERTY = "author";

	/**
	 * Name of JSON numAddedFiles property
	 */
	private static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";

	/**
	 * Name of JSON numChangedFiles property
	 */
	private static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";

	/**
	 * Name of JSON numDeletedFiles property
	 */
	private static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

	/**
	 * Name of JSON repositoryIdentifier property
	 */
	private static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";

	/** The revision. */
	@JsonProperty(REVISION_PROPERTY)
	private final String revision;

	/** The message. */
	@JsonProperty(MESSAGE_PROPERTY)
	private String message;

	/** The author. */
	@JsonProperty(AUTHOR_PROPERTY)
	private String author;

	/** Number of added files. */
	@JsonProperty(NUM_ADDED_FILES_PROPERTY)
	private final int numAddedFiles;

	/** Number of changed files. */
	@JsonProperty(NUM_CHANGED_FILES_PROPERTY)
	private final int numChangedFiles;

	/** Number of deleted files. */
	@JsonProperty(NUM_DELETED_FILES_PROPERTY)
	private final int numDeletedFiles;

	/** Repository identifier */
	@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
	private final String repositoryIdentifier;

	/** Holds the changes for this commit. */
	@JsonProperty("logFileHistoryEntries")
	private final List<RepositoryLogFileHistoryEntry> logFileHistoryEntries;

	/** Constructor. */
	@JsonCreator
	public RepositoryLogEntry(
			@JsonProperty(REVISION_PROPERTY) String revision,
			@JsonProperty("commit") CommitDescriptor commitDescriptor,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(AUTHOR_PROPERTY) String author,
			@JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
			@JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
			@JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
			@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier) {

		// The commit is passed in as the JSON property "commit".
		super(commitDescriptor);

		// The file history list always starts empty and is not a creator parameter. Callers fill
		// it through the getter.
		logFileHistoryEntries = new ArrayList<>();
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Returns the revision. */
	public String getRevision() {
		return this.revision;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Setter for the message. */
	public void setMessage(String message) {
		// The message takes part in hashCode and equals. Changing it while the entry is held in a
		// hash-based collection breaks lookups.
		this.message = message;
	}

	/** Returns the author of this transaction. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author of this transaction. */
	public void setAuthor(String author) {
		// The author also takes part in hashCode and equals, with the same effect as changing the
		// message.
		this.author = author;
	}

	/** Number of added files. */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/** Number of changed files. */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/** Number of deleted files. */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/** Returns the repository identifier */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Getter for logFileHistoryEntries */
	public List<RepositoryLogFileHistoryEntry> getLogFileHistoryEntries() {
		// Returns the internal mutable list, so changes made through it are visible in this entry.
		return this.logFileHistoryEntries;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The string omits the repository identifier and the file history entries.
		return revision + " " + getCommit() + " " + author + " " + message
				+ " " + numAddedFiles + " add " + numChangedFiles + " change "
				+ numDeletedFiles + " delete";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash uses the same fields as equals and excludes logFileHistoryEntries.
		return Objects.hash(author, getCommit(), message, revision,
				numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryLogEntry) {
			RepositoryLogEntry other = (RepositoryLogEntry) obj;
			// Two entries with different file history lists still compare equal. Comparing the int
			// counts through Objects.equals boxes them but matches ==.
			return Objects.equals(this.author, other.author)
					&& Objects.equals(this.getCommit(), other.getCommit())
					&& Objects.equals(this.message, other.message)
					&& Objects.equals(this.revision, other.revision)
					&& Objects.equals(this.numAddedFiles, other.numAddedFiles)
					&& Objects.equals(this.numChangedFiles,
							other.numChangedFiles)
					&& Objects.equals(this.numDeletedFiles,
							other.numDeletedFiles)
					&& Objects.equals(this.repositoryIdentifier,
							other.repositoryIdentifier);
		}
		return false;
	}
}
