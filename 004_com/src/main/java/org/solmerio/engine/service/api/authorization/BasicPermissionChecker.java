/*
 * Checks a method's basic-permission annotation. It resolves the named path parameter to entity
 * names and requires every listed permission on every entity within the annotation's scope. The
 * first denial ends the request with a 403, and an empty name list means no check runs.
 */
package org.solmerio.engine.service.api.authorization;

import java.util.List;

import javax.ws.rs.ForbiddenException;

import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** Verifies basic permissions */
public class BasicPermissionChecker extends
		AnnotatedPermissionCheckerBase<ARequiresBasicPermission> {

	/** Constructor */
	public BasicPermissionChecker() {
		super(ARequiresBasicPermission.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermission(ARequiresBasicPermission basicPermission) {

		String entityPathParameter = basicPermission.entityPathParameter();
		List<String> entityNames = getPathParameters(entityPathParameter);
		EBasicPermission[] permissions = basicPermission.permissions();

		for (String entityName : entityNames) {
			for (EBasicPermission permission : permissions) {
				try {
					info.getPermissions().checkBasicPermission(
							basicPermission.scope(), entityName, permission);
				} catch (UnauthorizedException e) {
					// The permission store's UnauthorizedException is rewrapped as a
					// ForbiddenException with the same message and cause, so the client gets a 403
					// rather than an unmapped error.
					throw new ForbiddenException(e.getMessage(), e);
				}
			}
		}

	}
}
