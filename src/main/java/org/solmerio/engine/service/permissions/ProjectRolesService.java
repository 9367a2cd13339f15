package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service for loading the roles assigned to a project or alias. Returns
 * RolesWithAssignments holding all project roles and the role assignments for
 * the project. For an existing project, GET requires that the user has the
 * permission to edit roles on the project.
 */
@ASolmeRioService(id = "project-roles", type = ESolmeRioServiceType.CORE, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for loading the roles assigned to a project id or alias provided in the query target.")
public class ProjectRolesService extends RolesServiceBase {

	/** {@inheritDoc} */
	@Override
	public RolesWithAssignments processGet(String projectIdOrAlias, HttpQuery query)
			throws ServiceException, StorageException {
		ServicePermissions permissions = getPermissions();
		if (permissions.checkForExistingProject(projectIdOrAlias)) {
			permissions.checkProjectPermission(projectIdOrAlias, EProjectPermission.EDIT_ROLES);
		}
		RolesWithAssignments assignments = new RolesWithAssignments(roleSchema.getProjectRoles(),
				permissionIndex.getProjectRoles(projectIdOrAlias));
		return assignments;
	}

	/** {@inheritDoc} */
	@Override
	protected void processPut(String projectIdOrAlias, GlobalAndInstanceRoleChange roleChange, HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().createPermissionModifier().changeProjectRoleAssignments(projectIdOrAlias, roleChange);
	}
}
