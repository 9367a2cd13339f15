package org.solmerio.engine.service.api.authorization;

import java.util.List;

import javax.ws.rs.ForbiddenException;

import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** Checks whether a user has the necessary {@link EBasicPermission}s based on the {@link RequiresBasicPermission}. */
public class BasicPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresBasicPermission> {

	/** Constructor */
	public BasicPermissionChecker() {
		super(RequiresBasicPermission.class);
	}

	/**
	 * Performs the permission check based on the annotated method. Checks if the
	 * user has the permissions specified in the {@link RequiresBasicPermission#permissions()} for the entities
	 * in the URL path specified in the {@link RequiresBasicPermission#entityPathParameter()}.
	 *
	 * @throws ForbiddenException if the user does not have the specified permission
	 */
	@Override
	protected void checkPermission(RequiresBasicPermission basicPermission) {
		String entityPathParameter = basicPermission.entityPathParameter();
		List<String> entityNames = getPathParameters(entityPathParameter);
		EBasicPermission[] permissions = basicPermission.permissions();

		// Every entity is checked against every permission, and the first failure aborts the
		// request. An empty value list means nothing is checked, yet the request is still counted
		// as checked.
		for (String entityName : entityNames) {
			for (EBasicPermission permission : permissions) {
				try {
					info.getPermissions().checkBasicPermission(
							basicPermission.scope(), entityName, permission);
				} catch (UnauthorizedException e) {
					// This is converted to a 403 here, so a missing entity never yields the
					// NotFound that the project and user checkers give.
					throw new ForbiddenException(e.getMessage(), e);
				}
			}
		}
	}
}
