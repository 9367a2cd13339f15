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
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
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
 * Contains the permissions of the current user on all available services. Uses permission information from
 * {@link UserPermissions}.
 * <p>
 * Each instance belongs to one {@link User} and optionally a current project. Provides convenience methods for
 * filtering data indexes or throwing {@link UnauthorizedException}s.
 */
public class ServicePermissions {

	/** The current project for which the permissions apply, if any. */
	private final Optional<String> currentProject;

	/**
	 * Resolved once at construction; later permission changes are not seen by this instance.
	 */
	private final UserPermissions userPermissions;

	private final ProjectIndex projectIndex;
	private final PermissionIndex permissionIndex;

	/**
	 * Creates a new instance using the (possibly cached) permissions of the given user.
	 */
	public ServicePermissions(User user, String currentProject, UserGroupIndex userGroupIndex, ProjectIndex projectIndex,
			PermissionIndex permissionIndex) throws StorageException {
		// A null project becomes an empty Optional, which the project checks then receive as "no
		// current project".
		this.currentProject = Optional.ofNullable(currentProject);
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
		// The provider may return cached permissions for the user instead of recomputing them.
		userPermissions = new UserPermissionsProvider(userGroupIndex, permissionIndex)
				.getOrCreateCachedUserPermissions(user);
	}

	/** See {@link UserPermissions#createPermissionSummary()} */
	public PermissionSummary createPermissionSummary() {
		return userPermissions.createPermissionSummary();
	}

	/**
	 * Returns the basic permission lookup for the given {@link EBasicPermissionScope}.
	 */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope permissionScope) {
		return userPermissions.getBasicPermissons().getBasicPermissionLookup(permissionScope);
	}

	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return userPermissions.getProjectPermissons().getProjectPermissionLookup();
	}

	/**
	 * Creates a {@link PermissionFilter} for the given {@link EBasicPermissionScope} that requires
	 * neededBasicPermission.
	 */
	private <S> PermissionFilter<S, EBasicPermission> createFilter(EBasicPermissionScope permissionScope,
			EBasicPermission neededPermission, Function<S, String> identityExtractor) {
		return new PermissionFilter<S, EBasicPermission>(getPermissionLookup(permissionScope), identityExtractor,
				neededPermission);
	}

	/**
	 * Returns all values of the given {@link SerializationBasedValueIndexBase} that belong to instances for which the
	 * user has the view permission in the {@code permissonScope}.
	 *
	 * @see EBasicPermission#VIEW
	 */
	private <T extends Serializable> List<T> getFromValueIndex(SerializationBasedValueIndexBase<T> userIndex,
			EBasicPermissionScope permissonScope, Function<T, String> idExtractor) throws StorageException {
		// Visibility always means the VIEW basic permission in the given scope.
		PermissionFilter<T, EBasicPermission> filter = createFilter(permissonScope, EBasicPermission.VIEW,
				idExtractor);
		// Loads every entry of the index and filters afterwards, so cost grows with the size of
		// the index, not the number of visible entries.
		return filter.filter(userIndex.getAllEntries().extractSecondList());
	}

	/** Returns all users that are visible for this user. */
	public List<User> getVisibleUsers(UserIndex userIndex) throws StorageException {
		return getFromValueIndex(userIndex, EBasicPermissionScope.USERS, User::getUsername);
	}

	/**
	 * Returns all {@link UserGroup} that are visible for this user.
	 */
	public List<UserGroup> getVisibleGroups(UserGroupIndex index) throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.GROUPS, UserGroup::getName);
	}

	/**
	 * Returns all {@link AnalysisProfile} that are visible for this user.
	 */
	public List<AnalysisProfile> getVisibleAnalysisProfiles(AnalysisProfileIndex index) throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.ANALYSIS_PROFILES, NamedConfigurableObjectBase::getName);
	}

	/**
	 * Returns all {@link MetricThresholdConfiguration}s that are visible for this user.
	 */
	public List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			MetricThresholdConfigurationIndex index) throws StorageException {
		return getFromValueIndex(index, EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				NamedConfigurableObjectBase::getName);
	}

	/**
	 * Returns all {@link ExternalCredentials} that are visible for this user.
	 */
	public List<ExternalCredentials> getVisibleExternalCredentials(ExternalCredentialsIndex index)
			throws StorageException {
		// External credentials are matched by their credentials name, which therefore must be the
		// instance id used in permission assignments.
		return getFromValueIndex(index, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, cred -> cred.credentialsName);
	}

	/**
	 * Validates that {@code project} is an active project and that the user has the given {@code permission} in it.
	 *
	 * @throws UnauthorizedException if users permission on {@code project} is invalid
	 * @throws StorageException      if project iteration failed
	 */
	public void checkProjectPermission(String project, EProjectPermission projectPermission)
			throws StorageException, UnauthorizedException {
		userPermissions.getProjectPermissons().checkProjectPermission(projectIndex, Optional.ofNullable(project),
				projectPermission);
	}

	/**
	 * Validates that the current project is valid and that the user has the given permission in it.
	 *
	 * @throws UnauthorizedException if users permission on the current project is invalid
	 * @throws StorageException      if project iteration failed
	 */
	public void checkProjectPermission(EProjectPermission projectPermission)
			throws StorageException, UnauthorizedException {
		userPermissions.getProjectPermissons().checkProjectPermission(projectIndex, currentProject, projectPermission);
	}

	/**
	 * Returns true if the user has the permission in a project. False otherwise.
	 */
	public boolean userHasProjectPermission(String project, EProjectPermission projectPermission)
			throws StorageException {
		return userPermissions.getProjectPermissons().hasProjectPermission(projectIndex, Optional.ofNullable(project),
				projectPermission);
	}

	/** Returns true if the user has the permission in the current project. False otherwise */
	public boolean userHasProjectPermission(EProjectPermission projectPermission) throws StorageException {
		// Delegates through the project-argument overload, so an absent current project is passed
		// on as null and then becomes an empty Optional again.
		return userHasProjectPermission(currentProject.orElse(null), projectPermission);
	}

	/**
	 * Returns the visible project Ids including aliases.
	 */
	public List<String> getVisibleProjectsIdsOrAliases() throws StorageException {
		// Includes aliases but excludes projects that are being deleted or reanalyzed.
		return userPermissions.getProjectPermissons().getVisibleProjects(projectIndex, true, false, false);
	}

	/**
	 * Returns the visible project Ids or Aliases.
	 * 
	 * @see ProjectPermissions
	 */
	public List<String> getVisibleProjects(boolean returnAliases, boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		return userPermissions.getProjectPermissons().getVisibleProjects(projectIndex, returnAliases, includeDeleting,
				includeReanalyzing);
	}

	/**
	 * Validates that the current project is valid and that the user has read permissions in it.
	 *
	 * @throws ServiceException if the current project is invalid or the user does not have project read permissions
	 * @throws StorageException if project iteration failed
	 */
	public void checkReadCurrentProject() throws ServiceException, StorageException {
		userPermissions.getProjectPermissons().checkProjectPermission(projectIndex, currentProject,
				EProjectPermission.VIEW);
	}

	/**
	 * Validates that {@code project} is an active project and that the user has read permissions in it.
	 *
	 * @throws ServiceException if the project is invalid or the user does not have project read permissions
	 * @throws StorageException if project iteration failed
	 */
	public void checkReadInProject(String project) throws ServiceException, StorageException {
		userPermissions.getProjectPermissons().checkProjectPermission(projectIndex, Optional.ofNullable(project),
				EProjectPermission.VIEW);
	}

	/**
	 * Returns {@code true} if the user has the view permission in the given project.
	 */
	public boolean mayReadProject(String project) throws StorageException {
		return userPermissions.getProjectPermissons().hasProjectPermission(projectIndex, Optional.ofNullable(project),
				EProjectPermission.VIEW);
	}

	/**
	 * Returns {@code true} if the user has the {@link EBasicPermission} permission on the instance given by the
	 * instanceId in the {@link EBasicPermissionScope}.
	 */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission instancePermission) {
		return userPermissions.getBasicPermissons().hasBasicPermission(permissionScope, instanceId, instancePermission);
	}

	/**
	 * Throws an {@link UnauthorizedException} if the user is missing the {@link EBasicPermission} permission on the
	 * instance given by the instanceId in the {@link EBasicPermissionScope}.
	 * 
	 * @throws UnauthorizedException
	 */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) throws UnauthorizedException {
		userPermissions.getBasicPermissons().checkBasicPermission(permissionScope, instanceId, basicPermission);
	}

	/**
	 * Throws an {@link UnauthorizedException} if the user is missing the {@link EBasicPermission} permission on any of
	 * the instances given by the instanceIds in the {@link EBasicPermissionScope}.
	 * 
	 * @throws UnauthorizedException
	 */
	public void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds,
			EBasicPermission basicPermission) throws UnauthorizedException {
		userPermissions.getBasicPermissons().checkBasicPermissionForAll(permissionScope, instanceIds, basicPermission);
	}

	/** Returns {@code true} if the user has the given global permission. */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return userPermissions.hasGlobalPermission(globalPermission);
	}

	/**
	 * Throws an {@link UnauthorizedException} if the user is not allowed to access administrative services.
	 *
	 * @throws UnauthorizedException
	 */
	public void checkAccessAdministrativeServices() throws UnauthorizedException {
		if (!userPermissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException("User must be admin to access this feature.");
		}
	}

	/** Throws an {@link UnauthorizedException} if the user may not view the authentication servers. */
	public void checkViewAuthenticationServers() throws UnauthorizedException {
		// Either users or groups configuration access is enough; authentication servers have no
		// permission of their own.
		if (!(userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				|| userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS))) {
			throw new UnauthorizedException(
					"User must have the permission to edit or create groups or users to view authentication servers.");
		}
	}

	/**
	 * Throws an {@link UnauthorizedException} if the user is does not have the permission to configure projects.
	 */
	public void checkConfigureProjects() throws UnauthorizedException {
		if (!mayConfigureProjects()) {
			throw new UnauthorizedException("User can't configure projects.");
		}
	}

	/**
	 * Returns true if the user is allowed to configure projects. False otherwise.
	 */
	public boolean mayConfigureProjects() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
	}

	/** Returns {@code true} if the user may access the projects perspective, {@code false} otherwise. */
	public boolean mayAccessProjectsPerspective() {
		// Any one of these rights unlocks the perspective; adding a new projects-related feature
		// requires extending this list.
		return mayConfigureProjects()
				|| mayConfigureAnalysisProfiles()
				|| userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
				|| hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Returns {@code true} if the user may access the admin perspective, {@code false} otherwise. */
	public boolean mayAccessAdminPerspective() {
		// Same pattern as the projects perspective: any listed right is sufficient.
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS)
				|| userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				|| hasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
				|| hasGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Checks if the user is allowed to create analysis profiles and throws an {@link UnauthorizedException} otherwise.
	 *
	 * @throws UnauthorizedException
	 */
	public void checkCreateOrEditAnalysisProfiles() throws UnauthorizedException {
		if (!mayConfigureAnalysisProfiles()) {
			throw new UnauthorizedException("User can't configure analysis profiles.");
		}
	}

	/** Checks if the user may configure analysis profiles. */
	public boolean mayConfigureAnalysisProfiles() {
		return userPermissions.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
	}

	/**
	 * Checks the {@link EProjectPermission#EDIT_TASKS} in the {@link #currentProject}.
	 *
	 * @throws StorageException if project iteration failed
	 */
	public boolean mayEditTasks() throws StorageException {
		return userPermissions.getProjectPermissons().hasProjectPermission(projectIndex, currentProject,
				EProjectPermission.EDIT_TASKS);
	}

	/**
	 * Returns true if the user may view system status information. False otherwise.
	 */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Validates that the user from the session context has the permissions necessary to read user options for
	 * {@code targetUser}.
	 * 
	 * @throws ServiceException if the user from the session context does not have edit permissions on
	 *                          {@code targetUser}
	 */
	public void checkReadUserOptions(User currentUser, User targetUser) throws ServiceException {
		// Reading options needs exactly the rights required to edit that user.
		checkUserEdit(currentUser, targetUser);
	}

	/**
	 * Validates that the user from the session context has the permissions necessary to edit {@code editedUser}.
	 * 
	 * @throws ServiceException if the user from the session context does not have edit permissions on
	 *                          {@code editedUser}
	 */
	public void checkUserEdit(User currentUser, User editedUser) throws ServiceException {
		// Users may always edit themselves, regardless of basic permissions; names are compared
		// case-sensitively.
		if (editedUser.getUsername().equals(currentUser.getUsername())) {
			return;
		}
		// Otherwise EDIT on the target user in the USERS scope is required.
		if (hasBasicPermission(EBasicPermissionScope.USERS, editedUser.getUsername(), EBasicPermission.EDIT)) {
			return;
		}
		throw new UnauthorizedException("User from session doesn't have the permissions to edit this user.");
	}

	/**
	 * Checks if users may perform server backups and restores.
	 *
	 * @throws UnauthorizedException if the user may not create or restore backups
	 */
	public void checkBackupAccess() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Validates that the user has permissions to upload external information for the current project.
	 *
	 * @throws UnauthorizedException thrown if the user may not upload external information
	 * @throws StorageException      if project iteration failed
	 */
	public void checkExternalUpload() throws UnauthorizedException, StorageException {
		userPermissions.getProjectPermissons().checkProjectPermission(projectIndex, currentProject,
				EProjectPermission.EXTERNAL_UPLOADS);
	}

	/**
	 * Validates that the user has permissions to view the system status panel..
	 *
	 * @throws UnauthorizedException thrown if the user may not view the system status panel.
	 */
	public void checkViewSystemStatus() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/**
	 * Checks that the user may trigger commit hooks for the given project.
	 *
	 * @throws StorageException      if project iteration failed
	 * @throws UnauthorizedException
	 */
	public void checkCommitHook(String projectIdOrAlias) throws StorageException, UnauthorizedException {
		// Uses the given project id or alias, not the current project.
		checkProjectPermission(projectIdOrAlias, EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	/**
	 * Checks that the user may perform edit actions for baselines in the current project.
	 *
	 * @throws StorageException      if project iteration failed
	 * @throws UnauthorizedException
	 */
	public void checkEditBaseline() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_BASELINES);
	}

	/**
	 * Checks if the current user can edit red blacklist findings in the current project.
	 *
	 * @throws StorageException      if project iteration failed
	 * @throws UnauthorizedException
	 */
	public void checkEditRedBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXCLUDE_RED_FINDINGS);
	}

	/**
	 * Checks if the current user can edit yellow blacklist findings in the current project.
	 *
	 * @throws StorageException      if project iteration failed
	 * @throws UnauthorizedException
	 */
	public void checkEditYellowBlacklistFindings() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
	}

	/**
	 * Checks if the current user can edit issue metrics in the current project.
	 * 
	 * @throws UnauthorizedException
	 * @throws StorageException
	 */
	public void checkEditIssueMetrics() throws StorageException, UnauthorizedException {
		checkProjectPermission(EProjectPermission.EDIT_ISSUE_METRICS);
	}

	/** Checks if the current user can edit external findings schemas. */
	public void checkEditExternalFindingsSchema() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA);
	}

	/** Checks if the current user can edit external metrics schemas. */
	public void checkEditExternalMetricsSchema() throws UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/**
	 * Returns true, if the user is allowed to access the administrative dashboards. False otherwise.
	 */
	public boolean hasAdminDashboardAccess() {
		return hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS);
	}

	/**
	 * Creates a {@link PermissionModifier} based on the user's permissions and the {@link PermissionIndex}.
	 */
	public PermissionModifier createPermissionModifier() {
		// The modifier shares this instance's user permissions and indexes, so it acts on behalf
		// of the same user.
		return new PermissionModifier(projectIndex, permissionIndex, userPermissions);
	}

	/**
	 * Validates that the user has the given global permission. Throws an exception if this is not the case.
	 */
	public void checkGlobalPermission(EGlobalPermission permission) throws UnauthorizedException {
		userPermissions.checkGlobalPermission(permission);
	}
}
