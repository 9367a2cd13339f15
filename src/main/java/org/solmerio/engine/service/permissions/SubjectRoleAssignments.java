package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Encapsulates all of the {@link GlobalRole}s, {@link ProjectRole}s and
 * {@link EBasicRole}s that a subject has.
 */
@ExportToJavaScript
public class SubjectRoleAssignments implements Serializable {

	/** ID */
	private static final long serialVersionUID = 1L;

	/** The type of the subject */
	@JsonProperty("subjectType")
	private final ESubjectType subjectType;

	/** The ID of the subject. */
	@JsonProperty("subjectId")
	private final String subjectId;

	/** The names of the global roles of the subject. */
	@JsonProperty("globalRoles")
	private final Set<String> globalRoles = new HashSet<>();

	/**
	 * The roles on global instance routes of the subjects. It's a set of roles for every possible permission scope.
	 */
	@JsonProperty("globalInstanceRoles")
	@ExportAsType("!Object<string, !Array<string>>")
	private final Map<EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * The roles on particular instances of the subject. "{@link EBasicPermissionScope}->id->[]rolesName"
	 */
	@JsonProperty("instanceRoles")
	@ExportAsType("!Object<string, !Object<string, !Array<string>>>")
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();


	/** The names of the global project roles of the subject. */
	@JsonProperty("globalProjectRoles")
	private final Set<String> globalProjectRoles = new HashSet<>();

	/**
	 * The project roles of the user. A map from project identities to the role
	 * names.
	 */
	@JsonProperty("projectRoles")
	@ExportAsType("!Object<string, !Array<string>>")
	private final Map<String, Set<String>> projectRoles = new HashMap<>();


	/**
	 * Type and id are required; roles start empty and are added through the mutators.
	 */
	public SubjectRoleAssignments(ESubjectType subjectType, String subjectId) {
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);

		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}
	/** Returns the subject's ID. */
	public String getSubjectId() {
		return subjectId;
	}

	/** Returns the subject's Type. */
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/**
	 * Roles are stored by readable name, not as role objects. Renaming a role therefore needs
	 * renameGlobalRole or renameProjectRole to keep assignments valid.
	 */
	public void addGlobalRole(GlobalRole globalRole) {
		globalRoles.add(globalRole.getReadableName());
	}

	public void removeGlobalRole(String roleName) {
		globalRoles.remove(roleName);
	}

	/** Returns the names of the subject's global roles. */
	public Set<String> getGlobalRoleNames() {
		// Returns the live set; changes to it change this object.
		return globalRoles;
	}

	/** Returns global roles on instance route of permission scope, creating the set if missing. */
	public Set<String> getGlobalBasicRoles(EBasicPermissionScope permissionScope) {
		// The set is created and stored when missing, so even a read adds a key for the scope to
		// globalInstanceRoles.
		var rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/** Returns all user rights on instances by scope and instance alias */
	public Map<String, Set<String>> getBasicRoles(EBasicPermissionScope permissionScope) {
		// Unlike getGlobalBasicRoles, a missing scope is not created. An empty map is returned,
		// and writes to it are not kept.
		return Optional.ofNullable(instanceRoles.get(permissionScope)).orElse(CollectionUtils.emptyMap());
	}

	/** Returns the names of the subject's global project roles. */
	public Set<String> getGlobalProjectRoles() {
		return globalProjectRoles;
	}

	/** Returns the project roles of the subject by project. */
	public Map<String, Set<String>> getProjectRoles() {
		// Returns the live map of project roles. Mutating it changes this object.
		return Optional.ofNullable(projectRoles).orElse(CollectionUtils.emptyMap());
	}

	/** Adds a new global basic permission for the user on particular scope */
	public void addGlobalBasicRole(EBasicPermissionScope permissionScope, EBasicRole basicRole) {
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}

	/** Removes a global basic permission for the user on particular scope */
	public void removeGlobalBasicRole(EBasicPermissionScope permissionScope, EBasicRole basicRole) {
		// Removing from a scope without roles still creates an empty set for that scope.
		getGlobalBasicRoles(permissionScope).remove(basicRole.getReadableName());
	}

	/** Adds a new basic permission for the user on particular instance */
	public void addBasicRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole basicRole) {
		// Stored in the nested map scope -> instance id -> role names.
		getRolesForInstance(permissionScope, instanceId).add(basicRole.getReadableName());
	}

	/**
	 * @param projectIdOrAlias id or alias of the project.
	 */
	public void addProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		getProjectRoles(projectIdOrAlias).add(projectRole.getReadableName());
	}

	/**
	 * @param projectIdOrAlias Id or alias of the project.
	 * @param projectRole      Project role to be removed.
	 */
	public void removeProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		// Removing a role from a project without roles still creates an empty entry for that
		// project.
		getProjectRoles(projectIdOrAlias).remove(projectRole.getReadableName());
	}

	/** Deletes the required project role from the user */
	public void deleteProjectRole(String roleName) {
		// Removes the role name everywhere it can appear for projects: globally and in every
		// project's set. Emptied sets stay in the map.
		globalProjectRoles.remove(roleName);
		projectRoles.values().forEach(roles -> roles.remove(roleName));
	}

	private Set<String> getRolesForInstance(EBasicPermissionScope permissionScope, String instanceId) {
		return PermissionUtils.getNestedSetSafe(instanceRoles, permissionScope, instanceId);
	}

	/** Adds a new global project role for the current subject */
	public void addGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.add(projectRole.getReadableName());
	}

	/**
	 * @param projectRole Project role to be removed.
	 */
	public void removeGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.remove(projectRole.getReadableName());
	}

	/**
	 * @param projectIdOrAlias Id or alias of the project.
	 */
	private Set<String> getProjectRoles(String projectIdOrAlias) {
		// Lazily creates and stores the project's set, so any add or remove leaves a key for
		// projectIdOrAlias.
		Set<String> projectRoles = this.projectRoles.get(projectIdOrAlias);
		if(projectRoles == null) {
			projectRoles = new HashSet<>();
			this.projectRoles.put(projectIdOrAlias, projectRoles);
		}
		return projectRoles;
	}

	/** Removes the role assigned to the instance */
	public void removeBasicRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole instanceRole) {
		getRolesForInstance(permissionScope, instanceId).remove(instanceRole.getReadableName());
	}

	/**
	 * Renames a role in the given set. If the set doesn't contain the old role name, nothing is done. Otherwise the
	 * old name is removed from the set and the new role name is added.
	 */
	private static void performRoleRename(Set<String> rolesNames, String oldRoleName, String newRoleName) {
		// If newRoleName is already present, the set simply loses oldRoleName; sets keep no
		// duplicates. If both names are equal the set is unchanged.
		if (!rolesNames.contains(oldRoleName)) {
			return;
		}
		rolesNames.remove(oldRoleName);
		rolesNames.add(newRoleName);
	}

	/**
	 * Rename old global role name with new one on all rights
	 * @param oldRoleName name that has to be renamed.
	 * @param newRole new role that contains new name.
	 */
	public void renameGlobalRole(String oldRoleName, GlobalRole newRole) {
		// Only the global role names are renamed; project and instance roles are separate name
		// spaces.
		performRoleRename(globalRoles, oldRoleName, newRole.getReadableName());
	}

	/**
	 * Rename old project role name with new one on all rights
	 * @param oldRoleName name that has to be renamed.
	 * @param newRole new role that contains new name.
	 */
	public void renameProjectRole(String oldRoleName, ProjectRole newRole) {
		String newRoleName = newRole.getReadableName();
		performRoleRename(globalProjectRoles, oldRoleName, newRoleName);

		// The rename is applied to the global project roles and to the role set of every project,
		// so no project keeps the old name.
		projectRoles.values().forEach(projectRoles -> performRoleRename(projectRoles, oldRoleName, newRoleName));
	}

	/** Returns true if no roles are assigned to any scopes */
	public boolean isEmpty() {
		// Only checks whether the top-level collections are empty. A scope or project key whose
		// set is empty (for example after a lookup or a remove) still makes this false.
		return globalRoles.isEmpty() && projectRoles.isEmpty() && globalProjectRoles.isEmpty() &&
				globalInstanceRoles.isEmpty() && instanceRoles.isEmpty();
	}
}
