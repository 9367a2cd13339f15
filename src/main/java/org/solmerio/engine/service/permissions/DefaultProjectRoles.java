package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Defines all default project roles. */
public class DefaultProjectRoles {
	/** Name of the {@link #PROJECT_ADMIN} role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/**
	 * Role for administrating a project. This role is not editable in the role editor.
	 */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, CollectionUtils.asHashSet(EProjectPermission.values()));

	/** Developers can just view the project. */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer",
			"Developers can just view the project.", EProjectPermission.VIEW,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** Project leads may view a project and additionally manage baselines and tasks. */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead",
			"Project leads may view a project and additionally manage baselines and tasks.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_TASKS,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** Architects may create and edit architectures for a project. */
	public static final ProjectRole ARCHITECT = new ProjectRole("Architect",
			"Architects may view a project and create and edit architectures for it.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS);

	/** Allows to upload external data to a project. */
	public static final ProjectRole BUILD = new ProjectRole("Build",
			"Build permissions allow uploading external data and trigger information on commit hooks for a project.",
			EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.TRIGGER_COMMIT_HOOK);

	/** All roles which can be edited in the project role editor. */
	public static final ProjectRole[] CHANGEABLE_PROJECT_ROLES = { DEVELOPER, PROJECT_LEAD, ARCHITECT,
			BUILD };

}
