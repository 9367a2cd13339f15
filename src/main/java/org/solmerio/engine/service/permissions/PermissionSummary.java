package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This class provides in which parts of the SolmeRio product the current user is allowed to access (see
 * {@link EConfigurationFeature}). It also summarizes which permissions (of {@link EGlobalPermission} and
 * {@link EProjectPermission}) the user has.
 */
@ExportToJavaScript
public class PermissionSummary {

	/** The feature that are accessible by the logged in user. */
	@JsonProperty("accessibleFeatures")
	public final Set<EConfigurationFeature> accessibleFeatures;
	/** The global permissions of the logged in user. */
	@JsonProperty("globalPermissions")
	public final Set<EGlobalPermission> globalPermissions;

	/**
	 * All the permissions that the logged in user has with access to all projects.
	 */
	@JsonProperty("globalProjectPermissions")
	public final Set<EProjectPermission> globalProjectPermissions;
	/** The project permissions, organized by project (both project ID and alias). */
	@JsonProperty("projectPermissions")
	public final Map<String, Set<EProjectPermission>> projectPermissions;

	/**
	 * Stores the given collections by reference, so the fields are final but their contents are
	 * not fixed.
	 */
	public PermissionSummary(Set<EConfigurationFeature> accessibleFeatures, Set<EGlobalPermission> globalPermissions,
			Set<EProjectPermission> globalProjectPermissions,
			Map<String, Set<EProjectPermission>> projectPermissions) {
		this.accessibleFeatures = accessibleFeatures;
		this.globalPermissions = globalPermissions;
		this.globalProjectPermissions = globalProjectPermissions;
		this.projectPermissions = projectPermissions;
	}

	/**
	 * Admin status is derived only from ACCESS_ADMINISTRATIVE_SERVICES, not from any role name.
	 */
	public boolean isAdmin() {
		return globalPermissions.contains(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

}
