package org.solmerio.engine.service.api.authorization;

import javax.ws.rs.ForbiddenException;

/** Checks whether a user has the necessary {@link EComplexPermission} for an endpoint if that endpoint is annotated with {@link RequiresComplexPermission}. */
public class ComplexPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresComplexPermission> {

	/** Constructor */
	public ComplexPermissionChecker() {
		super(RequiresComplexPermission.class);
	}

	/**
	 * Performs the permission check based on the annotated method. Checks if the
	 * user has the permissions specified in the {@link RequiresComplexPermission#value()}.
	 *
	 * @throws ForbiddenException if the user does not have the specified permission
	 */
	@Override
	protected void checkPermission(RequiresComplexPermission complexPermission) {
		// A single enum value stands for a composite predicate. It either grants access entirely
		// or the request is denied with the description as the message.
		if (!complexPermission.value().hasPermission(info.getPermissions())) {
			throw new ForbiddenException(
					"Permission denied! Required: " + complexPermission.value().getDescription());
		}
	}

}
