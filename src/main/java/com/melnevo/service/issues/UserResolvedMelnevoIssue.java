package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Adds the capability to resolve the assignee and author usernames of a {@link MelnevoIssue}.
 */
@ExportToJavaScript
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	/**
	 * This field is needed because the class is Serializable through MelnevoIssue.
	 */
	private static final long serialVersionUID = 1L;

	/** The resolved assignee. */
	@JsonProperty("resolvedAssignee")
	private final User resolvedAssignee;

	/** The resolved author. */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/**
	 * The fields are copied from the given issue, then assignee and author are resolved from the
	 * copied values; the issue must not be null.
	 */
	public UserResolvedMelnevoIssue(MelnevoIssue issue, UserAliasLookup userAliasLookup) {
		super(issue);
		resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
	}

	/** Resolves the assignees and authors of the given list of {@link MelnevoIssue}s. */
	public static List<MelnevoIssue> resolveUsers(List<? extends MelnevoIssue> issues, UserAliasLookup userAliasLookup) {
		return issues.stream()
				.map(issue -> createIssue(issue, userAliasLookup))
				.collect(Collectors.toList());
	}

	/** Creates a {@link UserResolvedMelnevoIssue} from the given {@link MelnevoIssue} and resolves the user names. */
	private static MelnevoIssue createIssue( MelnevoIssue issue, UserAliasLookup userAliasLookup ) {
		// Null entries stay null, so the result keeps one element per input, in the same order.
		if(issue == null){
			return null;
		}
		return new UserResolvedMelnevoIssue(issue, userAliasLookup);
	}

	/** Returns the resolved assignee. */
	public User getResolvedAssignee() {
		return resolvedAssignee;
	}
}
