package org.solmerio.engine.service.api.authorization;

import java.util.ArrayList;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/** Checks that every endpoint performs a permission check and that the user passes it. */
@Priority(Priorities.AUTHORIZATION)
public class AuthorizationCheckFilter implements ContainerRequestFilter {

	/** The service information about the current request. */
	@Context
	private ISolmeRioServiceInfo info;

	/** The resource information about the requested endpoint. */
	@Context
	private ResourceInfo resourceInfo;

	/** The URI information of the request. */
	@Context
	private UriInfo uriInfo;

	/** The permission check handlers registered to the configured resources. */
	private final ArrayList<AnnotatedPermissionCheckerBase> permissionCheckers = new ArrayList<>();

	/** Registers the permission check handler. */
	public AuthorizationCheckFilter() {
		// Every checker whose annotation is present runs. The order only decides which denial is
		// reported first when several annotations apply.
		permissionCheckers.add(new ProjectPermissionChecker());
		permissionCheckers.add(new GlobalPermissionChecker());
		permissionCheckers.add(new UserPermissionChecker());
		permissionCheckers.add(new BasicPermissionChecker());
		permissionCheckers.add(new ComplexPermissionChecker());
	}

	/**
	 * Checks if the current call requires permissions and if so checks whether
	 * the user has the required permissions.
	 */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		try {
			boolean hasPermissionCheck = false;
			for (AnnotatedPermissionCheckerBase checker : permissionCheckers) {
				// The non-short-circuit "|=" is used so that every checker runs. An endpoint with
				// several annotations must pass all of them.
				hasPermissionCheck |= checker.check(resourceInfo, uriInfo, info);
			}

			// This fails closed: an endpoint with no recognized annotation is rejected with a 500
			// instead of being served.
			if (!hasPermissionCheck) {
				// make sure every endpoint handles permissions
				throw new InternalServerErrorException(
						uriInfo.getPath()
								+ " does not have a permission check! Canceling request! Add one of @ARequires...Permission.");
			}
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		} catch (UnauthorizedException e) {
			// Insufficient permissions map to 403, which is distinct from the 401 for a missing
			// login.
			throw new ForbiddenException(e.getMessage(), e);
		}
	}
}
