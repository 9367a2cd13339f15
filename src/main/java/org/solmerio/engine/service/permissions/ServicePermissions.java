package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.IStringKeyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Provider for a user with all of their respective permissions.
 */
public class ServicePermissions {

	/** Currently active project (or its alias) at the user's session */
	private final Optional<String> currentProject;

	/**
	 * Every permission check in this class goes through this one object. It is obtained once, in
	 * the constructor, from the cached-permissions provider.
	 */
	private final UserPermissions userPermissions;

	private final ProjectIndex projectIndex;

	private final PermissionIndex permissionIndex;

	/**
	 * A null currentProject is stored as an empty Optional. All checks without an explicit project
	 * then pass that empty Optional to the project permission lookup.
	 */
	public ServicePermissions(User user, String currentProject, UserGroupIndex userGroupIndex,
			ProjectIndex projectIndex, PermissionIndex permissionIndex) throws StorageException {
		this.currentProject = Optional.ofNullable(currentProject);
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
		// Permissions are resolved eagerly, so a storage failure surfaces here as StorageException
		// rather than on the first check.
		userPermissions = new UserPermissionsProvider(userGroupIndex, permissionIndex)
				.getOrCreateCachedUserPermissions(user);
	}

	/** Create a permission summary for the current session user */
	public PermissionSummary createPermissionSummary() {
		return userPermissions.createPermissionSummary();
	}

	/** @return a {@link PermissionLookup} on {@link EBasicPermission} */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope permissionScope) {
		return userPermissions.getBasicPermissions().getBasicPermissionLookup(permissionScope);
	}

	/** @return a {@link PermissionLookup} on {@link EProjectPermission} */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return userPermissions.getProjectPermissions().getProjectPermissionLookup();
	}

	/**
	 * Builds a filter that keeps only items whose identity, taken by identityExtractor, has
	 * neededPermission in the given scope.
	 */
	private <S> PermissionFilter<S, EBasicPermission> createFilter(EBasicPermissionScope permissionScope,
			EBasicPermission neededPermission, Function<S, String> identityExtractor) {
		return new PermissionFilter<>(getPermissionLookup(permissionScope), identityExtractor, neededPermission);
	}

	/** Filter generic entries of a value index based on view permission and return the result */
	private <T extends Serializable> List<T> getFromValueIndex(
			IStringKeyIndex<T> userIndex, EBasicPermissionScope permissionScope,
			Function<T, String> idExtractor) throws StorageException {
		// Only VIEW is checked. Entries without view permission are dropped silently, not reported
		// as unauthorized.
		PermissionFilter<T, EBasicPermission> filter = createFilter(permissionScope, EBasicPermission.VIEW, idExtractor);
		// Reads every entry of the index and filters them in memory. The result keeps the order of
		// the index's entry list.
		return filter.filter(userIndex.getAllEntries().extractSecondList());
	}

	/** Return all users visible for the user */
	public List<User> getVisibleUsers(UserIndex userIndex) throws StorageException {
		return getFromValueIndex(userIndex, EBasicPermissionScope.USERS, User::getUsername);
	}

	/** Return all groups visible for the user */
	public List<UserGroup> getVisibleGroups(UserGroupIndex index) throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.GROUPS, UserGroup::getName);
	}

	/** Return all analysis profiles visible for the user */
	public List<AnalysisProfile> getVisibleAnalysisProfiles(AnalysisProfileIndex index) throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.ANALYSIS_PROFILES, NamedConfigurableObjectBase::getName);
	}

	/** Return all metric threshold configurations visible for the user */
	public List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			MetricThresholdConfigurationIndex index) throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				NamedConfigurableObjectBase::getName);
	}

	/** Return all external credentials visible for the user */
	public List<ExternalCredentials> getVisibleExternalCredentials(ExternalCredentialsIndex index)
			throws StorageException {
		// Credentials are identified by their credentialsName field, so basic roles in this scope
		// must be assigned under that name.
		return getFromValueIndex(index, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				configuration -> configuration.credentialsName);
	}

	/**
	 * A null projectIdOrAlias becomes an empty Optional, the same as having no current project.
	 */
	public void checkProjectPermission(String projectIdOrAlias, EProjectPermission projectPermission)
			throws StorageException, UnauthorizedException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, Optional.ofNullable(projectIdOrAlias), projectPermission);
	}

	/**
	 * Only tests whether the id or alias resolves through the project index. No permission is
	 * checked, so a true result does not mean the user may see the project.
	 */
	public boolean checkForExistingProject(String project) throws StorageException {
		return projectIndex.resolveProject(project) != null;
	}

	/**
	 * Uses the session's current project, not an explicit id.
	 */
	public void checkProjectPermission(EProjectPermission projectPermission) throws StorageException, UnauthorizedException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, currentProject, projectPermission);
	}


	public boolean userHasProjectPermission(String project, EProjectPermission projectPermission) throws StorageException {
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex, Optional.ofNullable(project), projectPermission);
	}

	/** Return true if the user has the permission on the current project */
	public boolean userHasProjectPermission(EProjectPermission projectPermission) throws StorageException {
		// An absent current project is turned into null and back into an empty Optional. The
		// result is the same as calling the project-specific overload with null.
		return userHasProjectPermission(currentProject.orElse(null), projectPermission);
	}
	/**
	 * Return the ids or aliases of all projects visible for the user.
	 *
	 * @throws StorageException if it fails to load projects from the index.
	 */
	public List<String> getVisibleProjectsIdsOrAliases() throws StorageException {
		// Returns aliases and leaves out projects being deleted or reanalyzed. Equivalent to
		// getVisibleProjects(true, false, false).
		return userPermissions.getProjectPermissions().getVisibleProjects(projectIndex, true, false, false);
	}

	/**
	 * Return all projects visible for the user, optionally as aliases and including deleting or reanalyzing projects.
	 */
	public List<String> getVisibleProjects(boolean returnAliases, boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		return userPermissions.getProjectPermissions().getVisibleProjects(projectIndex, returnAliases, includeDeleting, includeReanalyzing);
	}

	/**
	 * Checks whether the user has read access to the current project.
	 */
	public void checkReadCurrentProject() throws ServiceException, StorageException {
		// Same as checkProjectPermission(EProjectPermission.VIEW), phrased for callers that
		// declare ServiceException.
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, currentProject, EProjectPermission.VIEW);
	}

	/**
	 * Checks whether the user has read access to project.
	 * @param project project name to check.
	 */
	public void checkReadInProject(String project) throws ServiceException, StorageException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, Optional.ofNullable(project), EProjectPermission.VIEW);
	}

	/**
	 * Return whether the user may read the given project
	 */
	public boolean mayReadProject(String projectIdOrAlias) throws StorageException {
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex, Optional.ofNullable(projectIdOrAlias),
				EProjectPermission.VIEW);
	}

	/**
	 * @return Whether the user has this permission for this on any scope. Basic permissions are like
	 *         view_users(instanceId: "Admin")
	 */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission instancePermission) {
		return userPermissions.getBasicPermissions().hasBasicPermission(permissionScope, instanceId, instancePermission);
	}

	/**
	 * @throws UnauthorizedException User lacks this specific basic permission for the given instance
	 */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) throws UnauthorizedException {
		userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId, basicPermission);
	}

	/**
	 * Batch edition of {@link #checkBasicPermission(EBasicPermissionScope, String, EBasicPermission)} That works for all
	 * instance ids in the scope type.
	 *
	 * @throws UnauthorizedException if the user lacks the permission on at least one of the instance ids
	 */
	public void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds, EBasicPermission basicPermission) throws UnauthorizedException {
		userPermissions.getBasicPermissions().checkBasicPermissionForAll(permissionScope, instanceIds, basicPermission);
	}

	/**
	 * Return whether the user has the specific permission
	 */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return userPermissions.hasGlobalPermission(globalPermission);
	}

	/**
	 * @throws UnauthorizedException
	 *             if the user is not an admin
	 */
	public void checkAccessAdministrativeServices() throws UnauthorizedException {
		// "Admin" here means exactly the global permission ACCESS_ADMINISTRATIVE_SERVICES, no
		// other role or flag.
		if (!userPermissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException("User must be admin to access this feature.");
		}
	}



	/**
	 * @throws UnauthorizedException
	 *             if the user hasn't rights to edit members of groups or users.
	 */
	public void checkViewAuthenticationServers() throws UnauthorizedException {
		// Either feature is enough. The check fails only when the user may configure neither
		// groups nor users.
		if (!userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				&& !userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS)) {
			throw new UnauthorizedException("User must have the permission to edit or create groups or users to view authentication servers.");
		}
	}

	/**
	 * Check is the user has the permission to configure the projects
	 *
	 * @throws UnauthorizedException
	 */
	public void checkConfigureProjects() throws UnauthorizedException {
		if (!mayConfigureProjects()) {
			throw new UnauthorizedException("User can't configure projects.");
		}
	}

	/**
	 * Check if the user has the permission to configure the projects
	 */
	public boolean mayConfigureProjects() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
	}

	/**
	 * @return true if at least one item on the Projects perspective is visible, means a user can see such sections:
	 * Projects, Analysis Profiles, Metric Threshold Configurations or Findings/Metrics Schemas
	 */
	public boolean mayAccessProjectsPerspective() {
		// Short-circuit OR: true as soon as any one section of the perspective is accessible.
		// External findings and metrics schemas are global permissions, not configuration
		// features.
		return mayConfigureProjects() || mayConfigureAnalysisProfiles() ||
				userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS) ||
				userPermissions.hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA) ||
				userPermissions.hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/**
	 * @return true if at least one item on the Admin view is visible, e.g. user can see one of Users, Groups,
	 * global notification settings or backup
	 */
	public boolean mayAccessAdminPerspective() {
		// Same pattern as the projects perspective: one accessible section is enough.
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS) ||
				userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS) ||
				userPermissions.hasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS) ||
				userPermissions.hasGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Check is the user has permission to create or modify analysis profiles
	 *
	 * @throws UnauthorizedException
	 */
	public void checkCreateOrEditAnalysisProfiles() throws UnauthorizedException {
		if (!mayConfigureAnalysisProfiles()) {
			throw new UnauthorizedException("User can't configure analysis profiles.");
		}
	}

	/**
	 * Check if the user has the permission to configure the analysis profiles.
	 */
	public boolean mayConfigureAnalysisProfiles() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
	}

	/** Check if the user has the permission to edit tasks in the current project.*/
	public boolean mayEditTasks() throws StorageException {
		// Refers to the session's current project. With no current project the result comes from
		// the project permission lookup for an empty Optional.
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex, currentProject, EProjectPermission.EDIT_TASKS);
	}

	/** Check if the user has the permission to view the system status. */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Checks whether the current user may view the settings of another user. Requires the same permission as
	 * editing the user.
	 *
	 * @param currentUser user who owns the session
	 * @param targetUser  user for which settings are requested
	 */
	public void checkReadUserOptions(User currentUser, User targetUser) throws ServiceException {
		// Reading another user's options deliberately needs the same permission as editing that
		// user.
		checkUserEdit(currentUser, targetUser);
	}

	/**
	 * Checks whether the current user is allowed to edit another user.
	 *
	 * @param currentUser user who owns the session
	 * @param editedUser  user which is edited
	 * @throws UnauthorizedException if the session user is not the edited user and lacks the permission to edit it.
	 */
	public void checkUserEdit(User currentUser, User editedUser) throws ServiceException {
		// Users are matched by username. A user may always edit (and read the options of) their
		// own account without any USERS permission.
		if (editedUser.getUsername().equals(currentUser.getUsername())) {
			//users can always edit themselves
			return;
		}

		// The edited user's username is the instance id in the USERS scope, so an EDIT role
		// granted on that username is enough.
		if (hasBasicPermission(EBasicPermissionScope.USERS, editedUser.getUsername(), EBasicPermission.EDIT)) {
			return;
		}

		throw new UnauthorizedException("User from session doesn't have the permissions to edit this user.");
	}

	public void checkBackupAccess() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.BACKUP);
	}

	public void checkExternalUpload() throws UnauthorizedException, StorageException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, currentProject, EProjectPermission.EXTERNAL_UPLOADS);
	}

	public void checkViewSystemStatus() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	public void checkCommitHook(String projectIdOrAlias) throws StorageException, UnauthorizedException {
		// The project is passed explicitly because commit hooks name their target project rather
		// than relying on a session project.
		checkProjectPermission(projectIdOrAlias, EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	public void checkEditBaseline() throws StorageException, UnauthorizedException {
		// The baseline, blacklist and issue metric checks below all use the session's current
		// project.
		checkProjectPermission(EProjectPermission.EDIT_BASELINES);
	}

	public void checkEditRedBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXCLUDE_RED_FINDINGS);
	}

	public void checkEditYellowBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
	}

	public void checkEditIssueMetrics() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS);
	}

	public void checkEditExternalFindingsSchema() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA);
	}

	public void checkEditExternalMetricsSchema() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Evaluate whether the user has the global permission to administrate dashboards. */
	public boolean hasAdminDashboardAccess() {
		return hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS);
	}

	public PermissionModifier createPermissionModifier() {
		// The modifier gets the same userPermissions instance, so its own authorization decisions
		// match the checks made here.
		return new PermissionModifier(projectIndex, permissionIndex, userPermissions);
	}

	public void checkGlobalPermission(EGlobalPermission permission) throws UnauthorizedException {
		userPermissions.checkGlobalPermission(permission);
	}

}
