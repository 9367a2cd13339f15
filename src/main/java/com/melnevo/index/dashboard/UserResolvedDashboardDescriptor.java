package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A dashboard descriptor with resolved users. */
@ExportToJavaScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	/** Used for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The author of the last dashboard modification, resolved to a user.
	 */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/**
	 * The owner of the dashboard, resolved to a user.
	 */
	@JsonProperty("resolvedOwner")
	private final User resolvedOwner;

	/** Whether the specified user can read the dashboard. */
	@JsonProperty("canRead")
	private final boolean canRead;

	/** Whether the specified user can write the dashboard. */
	@JsonProperty("canWrite")
	private final boolean canWrite;

	/** Constructor. */
	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboardDescriptor, ServicePermissions permissions,
			User user, UserAliasLookup userAliasLookup) throws StorageException {
		// Copies the base fields from the given descriptor; the access entry lists are shared with
		// it until user entries are replaced below.
		author = dashboardDescriptor.author;
		comment = dashboardDescriptor.comment;
		userAccessEntries = dashboardDescriptor.userAccessEntries;
		groupAccessEntries = dashboardDescriptor.groupAccessEntries;
		projectAccessEntries = dashboardDescriptor.projectAccessEntries;
		name = dashboardDescriptor.name;
		descriptorJSON = dashboardDescriptor.descriptorJSON;
		owner = dashboardDescriptor.owner;

		// Access rights are evaluated for the given user at construction time and are not
		// recomputed later.
		canRead = dashboardDescriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ);
		canWrite = dashboardDescriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);
		// Author and owner are resolved and sanitized after being copied, so the raw names stay in
		// the inherited fields.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(author);
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
		// A null user access list stays null rather than becoming empty.
		if (userAccessEntries != null) {
			resolveUserAccessEntries(userAliasLookup);
		}
	}

	/** Replaces the user access entries with entries that have resolved users. */
	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {
		ArrayList<DashboardAccessEntry> newEntries = new ArrayList<>();
		for (DashboardAccessEntry entry : userAccessEntries) {
			newEntries.add(new UserResolvedDashboardAccessEntry(entry, userAliasLookup));
		}

		// A new list is assigned instead of modifying the shared one, so the original descriptor's
		// entries are left untouched.
		userAccessEntries = newEntries;
	}

	/**
	 * Converts the given {@link DashboardDescriptor} instances into {@link UserResolvedDashboardDescriptor} instances.
	 */
	public static List<DashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> dashboardDescriptors,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {

		// Any StorageException from resolving a single descriptor aborts the whole conversion.
		return CollectionUtils.mapWithException(dashboardDescriptors,
				dashboard -> new UserResolvedDashboardDescriptor(dashboard, permissions, user, userAliasLookup));
	}

}
