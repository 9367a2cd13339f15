package org.solmerio.engine.service.permissions;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for loading (GET) and changing (PUT) the roles assigned to a given
 * target. Changing global roles requires the permission to edit global roles.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the roles assigned to users or groups on an object.", returnValue = "Set<RoleAssignment>")
public abstract class RolesServiceBase extends SolmeRioServiceBase {

	/** Permission index storing the roles. */
	protected PermissionIndex permissionIndex;

	/** Role schema, loaded along with permission index. */
	protected RoleSchema roleSchema;

	/**
	 * Handles GET and PUT requests for the roles of the instance given in the
	 * query target.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		String instance = query.getTarget();

		if (StringUtils.isEmpty(instance)) {
			throw new BadRequestException("Query target must contain the instance to load roles for.");
		}

		permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		roleSchema = permissionIndex.getRoleSchema();

		switch (query.getMethod()) {
		case GET:
			return serializeObjectToHttp(processGet(instance, query), query);
		case PUT:
			GlobalAndInstanceRoleChange roleChange = parseObjectFromHttp(query, GlobalAndInstanceRoleChange.class);

			if (roleChange.globalChange.hasChange()) {
				getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
			}

			PermissionUtils.checkRoleChange(roleChange.globalChange);
			PermissionUtils.checkRoleChange(roleChange.instanceChange);

			processPut(instance, roleChange, query);
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Called when the method in the query has been determined to be PUT to the
	 * given instance.
	 */
	protected abstract void processPut(String instance, GlobalAndInstanceRoleChange roleChange, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Returns the result of the GET method request.
	 */
	public abstract RolesWithAssignments processGet(String instance, HttpQuery query)
			throws ServiceException, StorageException;

}
