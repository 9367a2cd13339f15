package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class keeps the {@link EProjectPermission}s of a (logged in) user. The given {@link EProjectPermission}s are
 * organized according to their responsible target.
 */
/* package */class ProjectPermissions {

	/** Supplies the currently logged in user. */
	private final CollectionUtils.SupplierWithException<User, UnauthorizedException> authorizedUserSupplier;

	/**
	 * The {@link EProjectPermission}s that apply to all projects.
	 */
	private final Set<EProjectPermission> globalProjectPermissions = new HashSet<>();

	/**
	 * The mapping of all {@link EProjectPermission}s to a single project (identified by its project id or project
	 * alias).
	 */
	private final Map<String, Set<EProjectPermission>> projectPermissionsByProject = new HashMap<>();

	public ProjectPermissions(CollectionUtils.SupplierWithException<User, UnauthorizedException> authorizedUserSupplier) {
		this.authorizedUserSupplier = authorizedUserSupplier;
	}

	/**
	 * Adds all the {@link EProjectPermission}s of the provided global {@link ProjectRole} to this object.
	 */
	public void addGlobalProjectPermissions(ProjectRole role) {
		// Global permissions accumulate across roles and are never removed by this class.
		globalProjectPermissions.addAll(role.getPermissions());
	}

	/**
	 * Returns all the global {@link EProjectPermission}s this user has. Note: used for the client side.
	 */
	public Set<EProjectPermission> getGlobalEProjectPermissions() {
		return CollectionUtils.asUnmodifiable(globalProjectPermissions);
	}

	/**
	 * Returns a map of all {@link EProjectPermission}s this user has by project id or alias.
	 */
	public Map<String, Set<EProjectPermission>> getProjectPermissionsByProject() {
		return CollectionUtils.asUnmodifiable(projectPermissionsByProject);
	}

	/** Adds the permissions of the given {@link ProjectRole} for the given project id or alias. */
	public void addProjectPermission(String projectOrAlias, ProjectRole role) {
		// Keys are used as given, so the id and the alias of one project are separate entries.
		Set<EProjectPermission> permissions = projectPermissionsByProject.get(projectOrAlias);
		if (permissions == null) {
			permissions = new HashSet<EProjectPermission>();
			projectPermissionsByProject.put(projectOrAlias, permissions);
		}

		permissions.addAll(role.getPermissions());
	}

	public Set<EProjectPermission> getProjectPermissions(String projectIdOrAlias) {
		Set<EProjectPermission> result = new HashSet<>();
		result.addAll(globalProjectPermissions);
		// A project with no entry still yields the global permissions.
		result.addAll(Optional.ofNullable(projectPermissionsByProject.get(projectIdOrAlias))
				.orElse(CollectionUtils.emptySet()));

		return result;
	}

	private boolean hasProjectPermission(String projectIdOrAlias, EProjectPermission permission) {
		return getProjectPermissions(projectIdOrAlias).contains(permission);
	}

	/** Returns the collected {@link EProjectPermission}s for efficient querying. */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		// The lookup shares these live collections instead of copying them.
		return new PermissionLookup<>(globalProjectPermissions, projectPermissionsByProject);
	}

	/**
	 * Returns true, if the user has the given project permission globally or on at least one project.
	 */
	public boolean hasAnyProjectPermission(EProjectPermission projectPermission) {
		// True even when the matching entry belongs to a project that no longer exists.
		return globalProjectPermissions.contains(projectPermission) || projectPermissionsByProject.values().stream()
				.anyMatch(projectPermissions -> projectPermissions.contains(projectPermission));
	}

	/**
	 * Tests whether this set of permissions includes the given permission for the project. This works regardless
	 * whether the project is using a alias or not
	 */
	public boolean hasProjectPermission(ProjectIndex projectIndex, Optional<String> maybeProjectOrAlias,
			EProjectPermission projectPermission) throws StorageException {
		// A missing project is reported as a StorageException, not as a bad request.
		if (!maybeProjectOrAlias.isPresent()) {
			throw new StorageException("Can't test project permissions without project.");
		}
		String projectOrAlias = maybeProjectOrAlias.get();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);
		if (projectInfo == null) {
			// If project info is null, any permissions targeted at its alias will not be reachable from the
			// user.
			// Permissions directly on the project id of course do not make sense.
			// Thus this call should always return false.
			return false;
		}

		String projectAlias = projectInfo.getAlias();
		// The alias is checked first, then the id, so permissions stored under either key count.
		if (projectAlias != null && hasProjectPermission(projectAlias, projectPermission)) {
			return true;
		}
		return hasProjectPermission(projectInfo.getId(), projectPermission);
	}

	/**
	 * Throws an {@link UnauthorizedException}, if the user does not have the requested {@link EProjectPermission}s on
	 * the provided project.
	 */
	public void checkProjectPermission(ProjectIndex projectIndex, Optional<String> project,
			EProjectPermission projectPermission) throws StorageException, UnauthorizedException {
		if (!hasProjectPermission(projectIndex, project, projectPermission)) {
			// Calling the user supplier here can itself throw UnauthorizedException; project.get()
			// is safe because hasProjectPermission already rejected an empty Optional.
			throw new UnauthorizedException("User " + this.authorizedUserSupplier.get() + " doesn't have permission "
					+ projectPermission + " on project " + project.get() + ".");
		}
	}

	/**
	 * @return a sorted list of all projects which are visible to the authorized user. A project is visible if the
	 *         authorized user has the {@link EProjectPermission#VIEW} on the project.
	 */
	public List<String> getVisibleProjects(ProjectIndex projectIndex, boolean returnAliases,
			boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		List<ProjectInfo> projectInfos = getProjectInfos(projectIndex, includeDeleting, includeReanalyzing);

		Set<String> visibleProjects = new HashSet<>();
		for (ProjectInfo project : projectInfos) {
			if (!isProjectVisible(project)) {
				continue;
			}
			if (returnAliases) {
				// Projects without an alias are listed by id; the set removes duplicates before
				// sorting.
				String idOrAlias = Optional.ofNullable(project.getAlias()).orElse(project.getId());
				visibleProjects.add(idOrAlias);
			} else {
				visibleProjects.add(project.getId());
			}
		}

		return CollectionUtils.sort(visibleProjects);
	}

	/**
	 * Checks if a project is visible by looking up if the authorized user has the {@link EProjectPermission#VIEW}
	 * permission on either the project id or the project alias (if it exists).
	 */
	private boolean isProjectVisible(ProjectInfo project) {
		if (getProjectPermissions(project.getId()).contains(EProjectPermission.VIEW)) {
			return true;
		}
		String alias = project.getAlias();
		if (alias == null) {
			return false;
		}
		return getProjectPermissions(alias).contains(EProjectPermission.VIEW);
	}

	/**
	 * Returns the project infos from the project index, optionally excluding deleting and reanalyzing projects.
	 */
	private static List<ProjectInfo> getProjectInfos(ProjectIndex projectIndex, boolean includeDeleting,
			boolean includeReanalyzing) throws StorageException {
		// Each flag only widens the result; with both false, deleting and reanalyzing projects are
		// left out.
		return projectIndex.getAllEntries().extractSecondList().stream()
				.filter(project -> (includeDeleting || !project.isDeleting())
						&& (includeReanalyzing || !project.isReanalyzing()))
				.collect(Collectors.toList());
	}
}
