/*
 * Answers GET requests with basic permissions for one scope, named by the required permissionScope
 * query parameter. It parses the scope through PermissionUtils, takes the matching lookup from
 * getPermissions(), and serializes either the whole lookup or, when the query target names an
 * instance, only that instance's permission set.
 */
package org.solmerio.engine.service.permissions;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for EBasicPermissions.
 */
@ASolmeRioService(id = "basic-permissions", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for the EBasicPermissions on different instances in a EBasicPermissionScope.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns a permission lookup of Java type PermissionLookup for the whole permission scope"
		+ " or a set of EBasicPermission for a single instance idetified by the instance id in the query target.", returnValue = "PermissionLookup<EBasicPermission> or Set<EBasicPermisson>")
@ASolmeRioServiceParameterDoc(name = PermissionUtils.SCOPE_PARAMETER_NAME, description = PermissionUtils.SCOPE_PARAMETER_DESCRIPTION)
public class BasicPermissionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Any method other than GET fails here, before the scope parameter is read.
		if (query.getMethod() != EHttpMethod.GET) {
			throw new MethodNotSupportedException(query);
		}

		// the target optionally specifies the instance from which we want the
		// EBasicPermissions
		String instanceId = query.getTarget();

		// The scope is parsed before the target is checked, so a missing or unknown
		// permissionScope yields a bad request even when an instance id is given.
		PermissionLookup<EBasicPermission> permissionLookup = getPermissions()
				.getPermissionLookup(PermissionUtils.getPermissionScope(query));

		// StringUtils.isEmpty treats both a null and an empty target as no instance, so either
		// case returns the full lookup.
		if (StringUtils.isEmpty(instanceId)) {
			return serializeObjectToHttp(permissionLookup, query);
		}
		// For target "p1", only the permissions stored for instance p1 in this scope are
		// serialized.
		return serializeObjectToHttp(permissionLookup.getPermissions(instanceId), query);
	}

}
