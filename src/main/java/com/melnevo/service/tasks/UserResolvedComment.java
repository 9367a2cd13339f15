package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Task comment whose author is resolved when serialized as JSON. Designed to be used as a shallow copy for data
 * copied for JSON serialization.
 */
public class UserResolvedComment extends Task.Comment {

	private static final long serialVersionUID = 1L;

	/**
	 * The resolved and sanitized {@link #getAuthor() author} of the comment.
	 */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/**
	 * Constructor. Resolves the author of the given comment.
	 *
	 * @param comment        the comment to wrap
	 * @param userAliasLookup perform the lookup
	 */
	public UserResolvedComment(Task.Comment comment, UserAliasLookup userAliasLookup) {
		// Copies the fields of the given comment, so the serialized comment keeps its original
		// data as well.
		super(comment);
		// Resolved once, when constructed; a later change to the user alias is not reflected in
		// this instance.
		this.resolvedAuthor = userAliasLookup.resolveUserAndSanitize(comment.getAuthor());
	}
}
