package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/** A {@link DashboardAccessEntry} for a user, with the user resolved from its name or alias. */
public class UserResolvedDashboardAccessEntry extends DashboardAccessEntry {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The user to which access is granted (null if the user is unknown). */
	@JsonProperty("resolvedUser")
	public final User resolvedUser;

	/** Copies the given entry and resolves its user. */
	public UserResolvedDashboardAccessEntry(DashboardAccessEntry entry, UserAliasLookup userAliasLookup) {
		userOrGroup = entry.userOrGroup;
		accessRight = entry.accessRight;
		resolvedUser = userAliasLookup.resolveUserAndSanitize(entry.userOrGroup);
	}
}
