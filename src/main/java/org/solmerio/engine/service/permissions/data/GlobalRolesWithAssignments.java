package org.solmerio.engine.service.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information about existing global roles and their assignments to either users
 * or groups.
 */
@ExportToJavaScript
public class GlobalRolesWithAssignments {

	/** See {@link #globalRoles}. */
	private static final String GLOBAL_ROLES_PROPERTY = "globalRoles";

	/** See {@link #globalRoleAssignments}. */
	private static final String GLOBAL_ROLE_ASSIGNMENTS_PROPERTY = "globalRoleAssignments";

	/** Existing global roles. */
	@JsonProperty(GLOBAL_ROLES_PROPERTY)
	public final Set<GlobalRole> globalRoles;

	/** Global role assignments of users and groups. */
	@JsonProperty(GLOBAL_ROLE_ASSIGNMENTS_PROPERTY)
	public final Set<String> globalRoleAssignments;

	/** Creates a new {@link GlobalRolesWithAssignments} instance. */
	public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles, Set<String> globalRoleAssignments) {
		// Both sets are stored by reference, not copied, and no null checks are made.
		this.globalRoles = globalRoles;
		// Assignments are plain strings; this class places no format on them.
		this.globalRoleAssignments = globalRoleAssignments;
	}
}
