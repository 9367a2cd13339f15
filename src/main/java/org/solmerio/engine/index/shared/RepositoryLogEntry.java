package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A single entry in a logical repository log. */
@ExportToJavaScript
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The Revision property name. */
	protected static final String REVISION_PROPERTY = "revision";

	/** The Message property name. */
	protected static final String MESSAGE_PROPERTY = "message";

	/** The Author property name. */
	protected static final String AUTHOR_PROPERTY = "author";

	/** The NumAddedFiles property name. */
	protected static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";

	/** The NumChangedFiles property name. */
	protected static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";

	/** The NumDeletedFiles property name. */
	protected static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

	/** The RepositoryIdentifier property name. */
	protected static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";

	/** The CommitTypes property name. */
	protected static final String COMMIT_TYPES_PROPERTY = "commitTypes";

	/** Revision number/string. */
	@JsonProperty(REVISION_PROPERTY)
	private final String revision;

	/** Commit message. */
	@JsonProperty(MESSAGE_PROPERTY)
	private String message;

	/** Commit author. */
	@JsonProperty(AUTHOR_PROPERTY)
	private String author;

	/** Number of added files. */
	@JsonProperty(NUM_ADDED_FILES_PROPERTY)
	private final int numAddedFiles;

	/** Number of changed/edited files. */
	@JsonProperty(NUM_CHANGED_FILES_PROPERTY)
	private final int numChangedFiles;

	/** Number of deleted files. */
	@JsonProperty(NUM_DELETED_FILES_PROPERTY)
	private final int numDeletedFiles;

	/**
	 * Id of the repository to which this log entry belongs.
	 */
	@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
	private final String repositoryIdentifier;

	/**
	 * Commit types. Every type of format commit type found within the commit is put into this set.
	 */
	@JsonProperty(COMMIT_TYPES_PROPERTY)
	private final EnumSet<ECommitType> commitTypes;

	/** Log file entries for this commit. */
	@JsonProperty("logFileHistoryEntries")
	private final List<RepositoryLogFileHistoryEntry> logFileHistoryEntries = new ArrayList<>();

	/** JSON constructor. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty(REVISION_PROPERTY) String revision,
            @JsonProperty("commit") CommitDescriptor commit,
            @JsonProperty(MESSAGE_PROPERTY) String message,
            @JsonProperty(AUTHOR_PROPERTY) String author,
            @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
            @JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
            @JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
            @JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
            @JsonProperty(COMMIT_TYPES_PROPERTY) EnumSet<ECommitType> commitTypes) {
		// The commit types set is stored as given, without a copy, and may be null when it is
		// missing from the JSON.
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
		this.commitTypes = commitTypes;
	}

	/**
	 * Constructor that only supports a single commit type.
	 * @see #RepositoryLogEntry(String, CommitDescriptor, String, String, int, int, int, String, EnumSet)
	 */
	public RepositoryLogEntry(String revision, CommitDescriptor commit,
			String message, String author, int numAddedFiles,
			int numChangedFiles, int numDeletedFiles,
			String repositoryIdentifier, ECommitType commitType) {
		// The single type is wrapped in a one-element set. A null commit type throws.
		this(revision, commit, message, author, numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier,
				EnumSet.of(commitType));
	}

	/** Returns the {@link #revision}. */
	public String getRevision() {
		return revision;
	}

	/** Returns the {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** Sets the message. */
	public void setMessage(String message) {
		// Message and author take part in equals and hashCode. Changing them while the entry is a
		// key in a hash-based collection means it can no longer be found there.
		this.message = message;
	}

	/** Returns the {@link #author}. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the {@link #numAddedFiles}. */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/**
	 * Returns the {@link #numChangedFiles}.
	 */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/**
	 * Returns the {@link #numDeletedFiles}.
	 */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/**
	 * @return {@link #repositoryIdentifier}
	 */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/**
	 * @return {@link #commitTypes}
	 */
	public EnumSet<ECommitType> getCommitTypes() {
		return commitTypes;
	}

	/**
	 * @return {@link #logFileHistoryEntries}
	 */
	public List<RepositoryLogFileHistoryEntry> getLogFileHistoryEntries() {
		// The list starts empty, and no constructor fills it. Callers add to the returned list
		// directly.
		return logFileHistoryEntries;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The output has the form "<revision> <commit> <author> <message> 1 add 2 change 0
		// delete".
		return revision + " " + getCommit() + " " + author + " " + message + " " + numAddedFiles + " add "
				+ numChangedFiles + " change " + numDeletedFiles + " delete";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash uses the same fields as equals. Commit types and log file entries are excluded
		// from both.
		return Objects.hash(author, getCommit(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// The check uses instanceof, so a subclass instance can equal a RepositoryLogEntry. A null
		// argument yields false.
		if (obj instanceof RepositoryLogEntry) {
			RepositoryLogEntry other = (RepositoryLogEntry) obj;

			return Objects.equals(author, other.author) && Objects.equals(getCommit(), other.getCommit())
					&& Objects.equals(message, other.message) && Objects.equals(revision, other.revision)
					&& Objects.equals(numAddedFiles, other.numAddedFiles)
					&& Objects.equals(numChangedFiles, other.numChangedFiles)
					&& Objects.equals(numDeletedFiles, other.numDeletedFiles)
					&& Objects.equals(repositoryIdentifier, other.repositoryIdentifier);
		}
		return false;
	}

}
