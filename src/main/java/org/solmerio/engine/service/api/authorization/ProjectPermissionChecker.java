package org.solmerio.engine.service.api.authorization;

import java.util.List;

import javax.ws.rs.NotFoundException;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Checks whether a user has the necessary {@link EProjectPermission}s based on the {@link RequiresProjectPermission}.
 */
public class ProjectPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresProjectPermission> {

	/** Constructor */
	public ProjectPermissionChecker() {
		super(RequiresProjectPermission.class);
	}

	/**
	 * Performs the permission check based on the annotated method. Checks if the user has the permissions specified in
	 * the {@link RequiresProjectPermission#value()}.
	 * 
	 * @throws StorageException
	 *             An error with the storage occured.
	 * @throws UnauthorizedException
	 */
	@Override
	protected void checkPermission(RequiresProjectPermission projectPermission)
			throws UnauthorizedException, StorageException {
		String projectEntityPath = projectPermission.entityPathParameter();
		List<String> projects = getPathParameters(projectEntityPath);

		EProjectPermission[] permissions = projectPermission.value();

		// Each project value must pass every listed permission, and the first failure aborts the
		// request.
		for (String project : projects) {
			for (EProjectPermission permission : permissions) {
				checkPermissionForProject(project, permission);
			}
		}
	}

	/**
	 * Checks the permission for a single project. Either {@code @project} or a specific project name.
	 * 
	 * @throws StorageException
	 * @throws UnauthorizedException
	 */
	private void checkPermissionForProject(String project, EProjectPermission permission)
			throws StorageException, UnauthorizedException {
		try {
			// The existence lookup happens only after a denial, so allowed requests avoid the
			// index access.
			info.getPermissions().checkProjectPermission(project, permission);
		} catch (UnauthorizedException e) {
			// in order to be consistent with other REST endpoints first check if the project exists before throwing the
			// exception otherwise we return a NotFound instead of UnauthorizedException.
			if (info.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null).resolveProject(project) == null) {
				// An unknown project gives a 404 rather than a 403, which tells callers whether a
				// project name exists.
				throw new NotFoundException("Project " + project + " doesn't exist!", e);
			}
			// An existing project that is denied is rethrown and becomes a 403 in the filter.
			throw e;
		}
	}

}
