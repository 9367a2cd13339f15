package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Base class for services modifying the RoleSchema via PUT and DELETE. Requires
 * the global permission to edit roles.
 */
public abstract class RoleSchemaServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_ROLES);

		switch (query.getMethod()) {
		case PUT:
			processPut(query, query.getTarget());
			return createSuccessResult();
		case DELETE:
			processDelete(query.getTarget());
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Called when the method in the query has been determined to be PUT to the
	 * given target.
	 */
	protected abstract void processPut(HttpQuery query, String target) throws ServiceException, StorageException;

	/**
	 * Called when the method in the query has been determined to be DELETE to
	 * the given target.
	 */
	protected abstract void processDelete(String target) throws ServiceException, StorageException;

	/**
	 * Creates a {@link PermissionModifier}.
	 */
	protected PermissionModifier createPermissionModifier() {
		return getPermissions().createPermissionModifier();
	}
}
