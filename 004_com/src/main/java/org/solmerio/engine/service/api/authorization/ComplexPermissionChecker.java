/*
 * Rejects the request with a 403 unless the annotation's complex permission, evaluated against the
 * current user's permissions, holds; the message names the requirement by its description.
 */
package org.solmerio.engine.service.api.authorization;

import javax.ws.rs.ForbiddenException;

/** Verifies complex permissions */
public class ComplexPermissionChecker
		extends
		AnnotatedPermissionCheckerBase<ARequiresComplexPermission> {

	/** Constructor */
	public ComplexPermissionChecker() {
		super(ARequiresComplexPermission.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermission(
			ARequiresComplexPermission complexPermission) {
		if (!complexPermission.value().hasPermission(info.getPermissions())) {
			throw new ForbiddenException("Permission denied! Required: "
					+ complexPermission.value().getDescription());
		}
	}

}
