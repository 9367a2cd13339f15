/*
 * Requires each global permission listed on the annotation, checking them in order against the
 * current user's permissions.
 */
package org.solmerio.engine.service.api.authorization;

import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Verifies global permissions */
public class GlobalPermissionChecker
		extends
		AnnotatedPermissionCheckerBase<ARequiresGlobalPermission> {

	/** Constructor */
	public GlobalPermissionChecker() {
		super(ARequiresGlobalPermission.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermission(
			ARequiresGlobalPermission globalPermission)
			throws UnauthorizedException {

		EGlobalPermission[] permissions = globalPermission.value();

		for (EGlobalPermission permission : permissions) {
			// A denial is not caught here. The UnauthorizedException propagates out of
			// checkPermission, and an empty annotation array checks nothing.
			info.getPermissions().checkGlobalPermission(permission);
		}
	}
}
