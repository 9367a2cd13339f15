package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Describes a dashboard stored in the {@link DashboardIndex}.
 */
@ExportToJavaScript
public class DashboardDescriptor extends DashboardDescriptorBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Name of the author of this dashboard. */
	@JsonProperty("author")
	@Nullable
	public String author;

	/**
	 * A human-readable description of what this dashboard displays and how it works.
	 */
	@JsonProperty("comment")
	public String comment;

	/**
	 * Specifies the users who are explicitly granted read or read+write access to
	 * this dashboard.
	 */
	@JsonProperty("userAccessEntries")
	@Nullable
	public ArrayList<DashboardAccessEntry> userAccessEntries;

	/**
	 * Specifies the groups that are granted read or read+write access to this
	 * dashboard.
	 */
	@JsonProperty("groupAccessEntries")
	@Nullable
	public ArrayList<DashboardAccessEntry> groupAccessEntries;

	/**
	 * Specifies the projects whose readers are granted read or read+write access
	 * to this dashboard.
	 */
	@JsonProperty("projectAccessEntries")
	@Nullable
	public ArrayList<DashboardAccessEntry> projectAccessEntries;

	/**
	 * Determines if a given user is allowed to access this dashboard with the
	 * given access right based on the project read permissions and on the access
	 * entries specified in this dashboard descriptor.
	 */
	public boolean mayBeAccessedBy(User user, ServicePermissions permissions,
			EDashboardAccessRight accessRight) throws StorageException {
		// The owner always gets access, for any access right. After that, user, group and project
		// entries are checked in turn, stopping at the first grant. For user entries, userOrGroup
		// holds a username. For group entries, it holds a group id. For project entries, it holds
		// a project name.
		return owner.equals(user.getUsername())
				|| checkAccessForEntries(userAccessEntries,
						entry -> entry.userOrGroup.equals(user.getUsername()), accessRight)
				|| checkAccessForEntries(groupAccessEntries,
						entry -> user.getGroupIds().contains(entry.userOrGroup), accessRight)
				|| checkAccessForEntries(projectAccessEntries,
						entry -> permissions.mayReadProject(entry.userOrGroup),
						accessRight);
	}

	/**
	 * Determine if access is allowed based on a given list of access entries (i.e.
	 * user or group names and permissions). Each access entry has a user or group
	 * to which access is granted and a type of access (READ or READ_WRITE).
	 */
	private static boolean checkAccessForEntries(ArrayList<DashboardAccessEntry> accessEntries,
			CollectionUtils.FunctionWithException<DashboardAccessEntry, Boolean, StorageException> mayAccess,
			EDashboardAccessRight accessRight) throws StorageException {
		// A null list grants nothing. The empty-list case yields false the same way.
		if (accessEntries != null) {
			for (DashboardAccessEntry accessEntry : accessEntries) {

				// check if access entry applies to user or group and permission includes the
				// requested access
				if (mayAccess.apply(accessEntry) && accessEntry.accessRight.includes(accessRight)) {
					return true;
				}
			}
		}
		return false;
	}
}
