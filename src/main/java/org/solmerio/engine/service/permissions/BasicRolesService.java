/*
 * Implements the GET and PUT hooks of RolesServiceBase for basic roles on one instance of a
 * permission scope. GET first requires EDIT_ROLES on that instance, then returns every EBasicRole
 * alongside the roles the permission index records for the instance. PUT hands the parsed global
 * and instance role change to a permission modifier for the same scope and instance.
 */
package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for the {@link EBasicRole}s assigned to an instance in a
 * {@link EBasicPermissionScope}.
 */
@ASolmeRioService(id = "basic-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for the EBasicRoles assigned to an instance in a EBasicPermissionScope.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Applies the role changes sent to the sever of Java "
        + "type RoleChange.", returnValue = "Success message.")
@ASolmeRioServiceParameterDoc(name = "permissionScope", description = "Determines the basic "
        + "permission scope for the instances. Represented by the enum values of EBasicPermissionScope.")
public class BasicRolesService extends RolesServiceBase {

    /** {@inheritDoc} */
    @Override
    public RolesWithAssignments processGet(String instance, HttpQuery query)
            throws ServiceException, StorageException {
        // The scope is read once and used for both the permission check and the index lookup, so
        // both refer to the same scope.
        EBasicPermissionScope permissionScope = PermissionUtils.getPermissionScope(query);

        // Runs before the index is read, so a caller lacking EDIT_ROLES on this instance gets an
        // exception and never sees the assignments.
        getPermissions().checkBasicPermission(permissionScope, instance, EBasicPermission.EDIT_ROLES);

        // The offered roles are always all EBasicRole constants whatever the scope; only the
        // assigned set depends on scope and instance.
        return new RolesWithAssignments(CollectionUtils.asHashSet(EBasicRole.values()),
                permissionIndex.getBasicRoles(permissionScope, instance));

    }

    /** {@inheritDoc} */
    @Override
    protected void processPut(String instance,
            GlobalAndInstanceRoleChange roleChange, HttpQuery query)
            throws ServiceException, StorageException {
        // The change carries both a globalChange and an instanceChange; both are passed on
        // unchanged, with the scope taken from the query.
        getPermissions().createPermissionModifier().changeBasicRoleAssignments(
                PermissionUtils.getPermissionScope(query),
                instance,
                roleChange);
    }
}
