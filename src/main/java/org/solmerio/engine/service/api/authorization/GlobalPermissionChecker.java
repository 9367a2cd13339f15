package org.solmerio.engine.service.api.authorization;

import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Checks whether a user has the necessary {@link EGlobalPermission} for an endpoint if that endpoint is annotated with
 * {@link RequiresGlobalPermission}.
 */
public class GlobalPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresGlobalPermission> {

	/** Constructor */
	public GlobalPermissionChecker() {
		super(RequiresGlobalPermission.class);
	}

	/**
	 * Performs the permission check based on the annotated method. Checks if the user has the permissions specified in
	 * the {@link RequiresGlobalPermission#value()}.
	 * 
	 * @throws UnauthorizedException
	 *             The user lacks one of the required global permissions.
	 */
	@Override
	protected void checkPermission(RequiresGlobalPermission globalPermission) throws UnauthorizedException {
		// All listed permissions are required. An empty array grants access while still counting
		// as a permission check.
		EGlobalPermission[] permissions = globalPermission.value();
		for (EGlobalPermission permission : permissions) {
			// Failures propagate as an UnauthorizedException, which the filter turns into a 403.
			info.getPermissions().checkGlobalPermission(permission);
		}
	}

}
