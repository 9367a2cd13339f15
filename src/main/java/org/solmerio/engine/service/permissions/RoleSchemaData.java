package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Data object for containing the
 * {@link org.solmerio.engine.service.permissions.RoleSchema}s content. Used to
 * send information about all roles that exist to the frontend.
 */
@ExportToJavaScript
public final class RoleSchemaData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps names of all global roles to corresponding role. We allow
	 * serialization to JSON for frontend.
	 **/
	@JsonProperty("globalRolesByName")
	private final Map<String, GlobalRole> globalRolesByName;

	/**
	 * Maps names of all project roles to corresponding role. We allow
	 * serialization to JSON for frontend.
	 **/
	@JsonProperty("projectRolesByName")
	private final Map<String, ProjectRole> projectRolesByName;

	/**
	 * Creates the object.
	 */
	public RoleSchemaData(Set<GlobalRole> globalRoles, Set<ProjectRole> projectRoles) {
		CCSMAssert.isNotEmpty(globalRoles, "Parameter 'globalRoles' must not be empty");
		CCSMAssert.isNotEmpty(projectRoles, "Parameter 'projectRoles' must not be empty");

		globalRolesByName = new HashMap<>();
		globalRoles.forEach(
				r -> globalRolesByName.put(r.getReadableName(), r));

		projectRolesByName = new HashMap<>();
		projectRoles.forEach(
				r -> projectRolesByName.put(r.getReadableName(), r));
	}

	public Map<String, GlobalRole> getGlobalRolesByName() {
		return globalRolesByName;
	}

	public Map<String, ProjectRole> getProjectRolesByName() {
		return projectRolesByName;
	}
}
