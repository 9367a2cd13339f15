/*
 * Serves the role schema to the frontend on GET: it reads the schema from the global permission
 * index, keys its global and project roles by readable name in a RoleSchemaData and serializes
 * that object as the response.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for returning the RoleSchema holding all existing global and project
 * roles.
 */
@ASolmeRioService(id = RoleSchemaService.SERVICE_NAME, type = ESolmeRioServiceType.CORE, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the RoleSchema holding all existing global and project roles.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the RoleSchema holding all existing global and project roles.", returnValue = "RoleSchema")
public class RoleSchemaService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "role-schema";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is served, and the method is checked before the index is opened.
		query.checkMethod(EHttpMethod.GET);

		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		RoleSchema roleSchema = permissionIndex.getRoleSchema();

		// Each schema getter adds its built-in role (instance admin or project admin), so both
		// sets hold at least one role and pass RoleSchemaData's non-empty assertions; with no
		// added project roles, the project set holds only the project admin role.
		RoleSchemaData data = new RoleSchemaData(roleSchema.getGlobalRoles(), roleSchema.getProjectRoles());
		return serializeObjectToHttp(data, query);
	}
}
