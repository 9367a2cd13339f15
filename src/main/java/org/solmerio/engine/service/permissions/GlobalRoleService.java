/*
 * Edits and removes global role definitions. PUT parses a GlobalRole from the request body and
 * stores it in place of the role named oldGlobalRoleName, and DELETE removes the role with the
 * given name. Both delegate to a freshly created permission modifier, and SERVICE_NAME doubles as
 * the service id in the annotation.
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
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for {@link GlobalRole}.
 */
@ASolmeRioService(id = GlobalRoleService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for manipulating a global role")
@ASolmeRioServiceMethodDocs({
		// Only PUT and DELETE are documented, matching the two hooks overridden below.
		@ASolmeRioServiceMethodDoc(description = "Updates/renames an existing global role", method = EHttpMethod.PUT,
				returnValue = "success if the operation was successful"),
		@ASolmeRioServiceMethodDoc(description = "Removes an existing global role", method = EHttpMethod.DELETE,
				returnValue = "success if the operation was successful"),
})
public class GlobalRoleService extends RoleSchemaServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "global-role-schema";

	/** {@inheritDoc} */
	@Override
	protected void processPut(HttpQuery query, String oldGlobalRoleName) throws ServiceException, StorageException {
		// Passing the old name separately lets the parsed role carry a different name, which is
		// how a rename is expressed, e.g. old name "User Manager" with a body named "Account
		// Manager".
		createPermissionModifier().setGlobalRole(parseObjectFromHttp(query, GlobalRole.class),
				oldGlobalRoleName);
	}

	/** {@inheritDoc} */
	@Override
	protected void processDelete(String roleName) throws StorageException, UnauthorizedException {
		// Removal is by name alone; no body is parsed.
		createPermissionModifier().removeGlobalRole(roleName);
	}

}
