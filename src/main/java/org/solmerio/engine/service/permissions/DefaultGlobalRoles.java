package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Defines all default global roles. */
public class DefaultGlobalRoles {

	/** Name of the {@link #INSTANCE_ADMIN} role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** The global role for the administrator of the SolmeRio instance. */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.",
			false,
			CollectionUtils.asHashSet(EGlobalPermission.values()));

	/** The global role for creating projects. */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole("Project Creator",
			"The project creator role allows creating new projects, analysis profiles and metric threshold configurations.",
			EGlobalPermission.CREATE_PROJECTS, EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);

	/** The global role for managing (creating) users and groups. */
	public static final GlobalRole USER_MANAGER = new GlobalRole("User Manager",
			"The user manager allows creating users and groups.",
			EGlobalPermission.CREATE_USERS, EGlobalPermission.CREATE_GROUPS);

	/** Roles that can be managed by the global role editor. */
	public static final GlobalRole[] CHANGEABLE_GLOBAL_ROLES = { PROJECT_CREATOR, USER_MANAGER };
}
