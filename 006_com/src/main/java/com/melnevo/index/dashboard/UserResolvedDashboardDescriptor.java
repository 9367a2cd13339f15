package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Wrapper around DashboardDescriptor with resolved author and owner. */
@ExportToTypeScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	/** Serialization version ID. */
	private static final long serialVersionUID = 1;

	/** The resolved author user. */
	@JsonProperty("resolvedAuthor")
	private final @Nullable User resolvedAuthor;

	/** The resolved owner user. */
	@JsonProperty("resolvedOwner")
	private final @Nullable User resolvedOwner;

	/**
	 * Whether this is a favorite for the user for which this
	 * UserResolvedDashboardDescriptor was created.
	 */
	@JsonProperty("isFavorite")
	public boolean isFavorite = false;

	/** Whether this dashboard is readable to the given user. */
	@JsonProperty("canRead")
	private final boolean canRead;

	/** Whether this dashboard is writable to the given user. */
	@JsonProperty("canWrite")
	private final boolean canWrite;

	/**
	 * Creates a UserResolvedDashboardDescriptor from a DashboardDescriptor and
	 * resolves the users.
	 * 
	 * @param dashboard
	 *            the dashboard descriptor
	 * @param isFavorite
	 *            whether this is a favorite for the user for which this
	 *            UserResolvedDashboardDescriptor was created.
	 * @param permissions
	 *            the service permissions; used to determine the dashboard's
	 *            access permission
	 * @param user
	 *            the user for whom to check whether they may access the given
	 *            dashboard.
	 * @param userAliasLookup
	 *            used to resolve the author, owner and user access entries
	 */
	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboard, boolean isFavorite,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		// Copies every field of the plain descriptor by hand, so a field added to
		// DashboardDescriptor is dropped here unless it is also copied.
		author = dashboard.author;
		comment = dashboard.comment;
		group = dashboard.group;
		this.isFavorite = isFavorite;
		userAccessEntries = dashboard.userAccessEntries;
		groupAccessEntries = dashboard.groupAccessEntries;
		projectAccessEntries = dashboard.projectAccessEntries;
		name = dashboard.name;
		setDescriptor(dashboard.getDescriptor());
		owner = dashboard.owner;
		// READ and READ_WRITE are checked separately, so a user may read a dashboard but not write
		// it.
		canRead = dashboard.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ);
		canWrite = dashboard.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);

		// Author and owner may be null after this; the JSON fields are declared nullable for that
		// reason.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(author);
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);

		// A null entry list is kept as null instead of being turned into an empty list.
		if (userAccessEntries != null) {
			resolveUserAccessEntries(userAliasLookup);
		}
	}

	/**
	 * Used by Jackson; only the resolved users and access flags are set here, and the inherited
	 * descriptor fields are filled from their own JSON properties.
	 */
	@JsonCreator
	public UserResolvedDashboardDescriptor(@JsonProperty("resolvedAuthor") @Nullable User resolvedAuthor,
			@JsonProperty("resolvedOwner") @Nullable User resolvedOwner, @JsonProperty("canRead") boolean canRead,
			@JsonProperty("canWrite") boolean canWrite) {
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedOwner = resolvedOwner;
		this.canRead = canRead;
		this.canWrite = canWrite;
	}

	/**
	 * Replaces the list instead of editing it in place, so the list still held by the source
	 * dashboard is left unchanged.
	 */
	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {
		List<DashboardAccessEntry> userResolvedEntries = new ArrayList<>();
		for (DashboardAccessEntry entry : userAccessEntries) {
			userResolvedEntries.add(new UserResolvedDashboardAccessEntry(entry, userAliasLookup));
		}
		userAccessEntries = userResolvedEntries;
	}

	/**
	 * Maps a list of DashboardDescriptor to a list of
	 * UserResolvedDashboardDescriptor using the given userAliasLookup for the
	 * user resolution and setting the isFavorite field to true if the current
	 * qualified name was found in isFavoriteSet.
	 */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(
			List<? extends DashboardDescriptor> localDashboardDescriptors, Set<String> isFavoriteSet,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		// The first lookup that throws StorageException ends the mapping, so no partial list is
		// returned.
		return CollectionUtils.mapWithException(localDashboardDescriptors,
				it -> new UserResolvedDashboardDescriptor(it, isFavoriteSet.contains(it.getQualifiedName()),
						permissions, user, userAliasLookup));
	}
}
