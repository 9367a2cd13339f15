/*
 * Handles PUT and DELETE requests on project roles by handing them to a PermissionModifier, which
 * requires the global EDIT_ROLES permission before writing to the permission index. PUT stores the
 * role parsed from the request body, and DELETE removes a role by name.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for manipulating a project role.
 */
@ASolmeRioService(id = ProjectRoleService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for manipulating a project role")
@ASolmeRioServiceMethodDocs(value = { @ASolmeRioServiceMethodDoc(description = "Updates/renames an existing project role", method = EHttpMethod.PUT, returnValue = "success if the operation was successful"),
		@ASolmeRioServiceMethodDoc(description = "Removes an existing project role", method = EHttpMethod.DELETE, returnValue = "success if the operation was successful") })
public class ProjectRoleService extends RoleSchemaServiceBase {

	// Service id used by the class annotation above.
	public static final String SERVICE_NAME = "project-role-schema";

	@Override
	protected void processPut(HttpQuery query, String oldRoleName) throws ServiceException, StorageException {
		// The body is parsed before setProjectRole runs its EDIT_ROLES check. oldRoleName tells
		// the index which stored role to replace when the role is renamed, and may be null for a
		// new role.
		createPermissionModifier().setProjectRole(parseObjectFromHttp(query, ProjectRole.class), oldRoleName);
	}

	@Override
	protected void processDelete(String roleName) throws StorageException, UnauthorizedException {
		// The role is removed only if the caller holds EDIT_ROLES, otherwise UnauthorizedException
		// is thrown.
		createPermissionModifier().removeProjectRole(roleName);
	}
}
