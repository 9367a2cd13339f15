package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * {@link RepositoryLogEntry} whose author could be resolved to a
 * {@link User}.
 */
@ExportToJavaScript
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {
	private static final long serialVersionUID = 1L;
	
	 /** Java bean property name for {@link #resolvedAuthor}. */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/** Resolved user */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	/** Extends the given {@link RepositoryLogEntry} with a {@link User}. */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry entry, User resolvedUser) {
		// Every base field is copied from the given entry, so the new object does not depend on
		// the original later. The resolved user is stored as given and may be null.
		super(entry.getRevision(), entry.getCommit(), entry.getMessage(), entry.getAuthor(),
				entry.getNumAddedFiles(), entry.getNumChangedFiles(), entry.getNumDeletedFiles(),
				entry.getRepositoryIdentifier(), entry.getCommitTypes());
		resolvedAuthor = resolvedUser;
	}
	
    /** Creates an entry. */
    @JsonCreator
    public UserResolvedRepositoryLogEntry(
	    @JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
	    // All of the following arguments are just copied from the super
	    // constructor, so that Jackson can take care of the deserialization.
	    @JsonProperty("revision") String revision,
	    @JsonProperty("commit") CommitDescriptor commit,
	    @JsonProperty("message") String message,
	    @JsonProperty("author") String author,
	    @JsonProperty("numAddedFiles") int numAddedFiles,
	    @JsonProperty("numChangedFiles") int numChangedFiles,
	    @JsonProperty("numDeletedFiles") int numDeletedFiles,
	    @JsonProperty("repositoryIdentifier") String repositoryIdentifier,
	    @JsonProperty("commitTypes") EnumSet<ECommitType> commitTypes) {
	// This constructor mirrors the base constructor's parameters so that Jackson can rebuild the
	// inherited fields. Any change to the base constructor or its JSON property names must be
	// repeated here.
	super(revision, commit, message, author, numAddedFiles, numChangedFiles,
		numDeletedFiles, repositoryIdentifier, commitTypes);
	    // No null check is made, so a missing resolvedAuthor in the JSON yields an entry whose
	    // getResolvedAuthor returns null.
	    this.resolvedAuthor = resolvedAuthor;
    }

	/** Returns the resolved {@link User}. */
	public User getResolvedAuthor() {
		return resolvedAuthor;
	}
}
