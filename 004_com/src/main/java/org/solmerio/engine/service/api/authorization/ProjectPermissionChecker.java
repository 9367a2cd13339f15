package org.solmerio.engine.service.api.authorization;

import java.util.List;

import javax.ws.rs.NotFoundException;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Verifies project permissions */
public class ProjectPermissionChecker
		extends AnnotatedPermissionCheckerBase<ARequiresProjectPermission> {

	/** Constructor */
	public ProjectPermissionChecker() {
		super(ARequiresProjectPermission.class);
	}

	/**
	 * Throws an {@link UnauthorizedException} in case the user does not have
	 * the permission in the given project.
	 */
	@Override
	protected void checkPermission(ARequiresProjectPermission projectPermission)
			throws UnauthorizedException, StorageException {

		String projectEntityPath = projectPermission.entityPathParameter();
		List<String> projects = getPathParameters(projectEntityPath);

		EProjectPermission[] permissions = projectPermission.value();

		// Every project named by the path parameter must grant every listed permission; the first
		// failure aborts the whole check.
		for (String project : projects) {
			for (EProjectPermission permission : permissions) {
				checkPermissionForProject(project, permission);
			}
		}
	}

	/**
	 * Check for permission to access a certain project.
	 * 
	 * @param project
	 *            The project to check permissions for.
	 * @param permission
	 *            The required permission to check for.
	 * @throws StorageException
	 *             if there is a problem opening the global storage system.
	 * @throws UnauthorizedException
	 *             if the current user does not have the required permission
	 *             in an existing project.
	 */
	private void checkPermissionForProject(String project,
			EProjectPermission permission)
			throws StorageException, UnauthorizedException {
		try {
			info.getPermissions().checkProjectPermission(project, permission);
		} catch (UnauthorizedException e) {
			// The project index is opened only after a denial, so permitted requests avoid the
			// storage lookup.
			ProjectIndex projectIndex = info.getGlobalStorageSystem()
					.openGlobalIndex(ProjectIndex.class, null);

			// A project that does not resolve, whether by id or alias, is reported as 404 instead
			// of an authorization error, so callers can tell a wrong name apart from missing
			// rights.
			if (projectIndex.resolveProject(project) == null) {
				throw new NotFoundException("Project " + project
						+ " doesn't exist!", e);
			}

			// The project exists, so the original UnauthorizedException is rethrown for the caller
			// to handle as a denial.
			throw e;
		}
	}
}
