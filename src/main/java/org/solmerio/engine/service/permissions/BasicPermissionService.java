/*
 * Answers GET requests with the basic permissions held in one permission scope. The scope is
 * derived from the query and its lookup is fetched from getPermissions(). The query target then
 * decides whether the whole lookup or only one instance's set is serialized. Any other HTTP method
 * is rejected before a lookup happens.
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
 * Service for the {@link EBasicPermission}s on different instances
 * in a {@link EBasicPermissionScope}.
 */
@ASolmeRioService(id = "basic-permissions", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for the EBasicPermissions on different instances in a EBasicPermissionScope.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns a permission lookup of Java type "
        + "PermissionLookup for the whole permission scope or a set of EBasicPermission for a single "
        + "instance identified by the instance id in the query target.", returnValue = "PermissionLookup<"
                + "EBasicPermission> or Set<EBasicPermisson>")
@ASolmeRioServiceParameterDoc(name = "permissionScope", description = "Determines the basic "
        + "permission scope for the instances. Represented by the enum values of EBasicPermissionScope.")
public class BasicPermissionService extends SolmeRioServiceBase {

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException {
        // Only GET is served; PUT, DELETE and the rest raise MethodNotSupportedException, so no
        // scope parsing or lookup is done for them.
        if (query.getMethod() != EHttpMethod.GET) {
            throw new MethodNotSupportedException(query);
        }

        String instanceId = query.getTarget();

        // The lookup for the scope is built even when a single instance is asked for, because that
        // instance's set is read from it below.
        PermissionLookup<EBasicPermission> permissionLookup = getPermissions()
                .getPermissionLookup(PermissionUtils.getPermissionScope(query));
        // isEmpty treats a null and an empty target alike. For example, target "" serializes the
        // full lookup, while target "42" serializes only permissionLookup.getPermissions("42").
        if (StringUtils.isEmpty(instanceId)) {
            return serializeObjectToHttp(permissionLookup, query);
        } else {
            return serializeObjectToHttp(permissionLookup.getPermissions(instanceId), query);
        }
    }
}
