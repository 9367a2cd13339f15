package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.IRole;

/**
 * Class for holding roles together with their assignments.
 */
public final class RolesWithAssignments {

	/** Roles from the role schema. */
	@JsonProperty("roles")
	public final Set<? extends IRole<?>> roles;

	/** Role assignments, with info on whether they apply globally. */
	@JsonProperty("roleAssignments")
	public final Set<RoleAssignmentWithGlobalInfo> roleAssignments;

	/**
	 * Creates the object from collections for roles and assignments.
	 */
	public RolesWithAssignments(Set<? extends IRole<?>> rolesFromSchema, Set<RoleAssignmentWithGlobalInfo> roleAssignments) {
		this.roles = rolesFromSchema;
		this.roleAssignments = roleAssignments;
	}
}
