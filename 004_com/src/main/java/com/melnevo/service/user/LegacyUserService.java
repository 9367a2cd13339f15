/*
 * Serves the older /users REST paths by passing each request to a UserService instance obtained
 * from the injected ResourceContext. Every method carries ARequiresNoPermission, so the view and
 * delete checks are made here through getPermissions before delegation, while PUT relies on the
 * checks inside UserService.putUser. A GET on /users/:current first resolves the marker to the
 * logged-in user's name. The delete result becomes either a success result or a plain-text list of
 * skipped users.
 */
package com.melnevo.service.user;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Legacy service to CRUD users.
 */
@Path("/users")
@Hidden
public class LegacyUserService extends ApiBase {

	/**
	 * If this is used as the user name, then the user name used within the request is
	 * the name of the user that is currently logged in.
	 */
	private static final String CURRENT_USER_TARGET = ":current";

	/** The context. */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns all users visible for the current user.
	 */
	@GET
	@ARequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public List<User> getAllUsers() throws StorageException {
		// Getting UserService through the resource context, rather than constructing it, lets
		// JAX-RS inject its context fields.
		UserService resource = resourceContext.getResource(UserService.class);
		return resource.getAllUsers();
	}

	/**
	 * @param userName
	 *            A specific user's user name or
	 *            {@value LegacyUserService#CURRENT_USER_TARGET}.
	 */
	@GET
	@Path("/{user}")
	@ARequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public User getUser(@PathParam("user") String userName) throws StorageException, UnauthorizedException {
		UserService resource = resourceContext.getResource(UserService.class);

		if (userName.equals(CURRENT_USER_TARGET)) {
			// Replaces the ":current" marker with the session user's name, so the lookup and
			// permission check below use the real name.
			userName = info.getUser().getUsername();
			// The current session may refer to a user that no longer exists
			UserIndex index = openGlobalIndex(UserIndex.class, null);
			User user = index.getValue(userName);
			// A missing user yields null, which skips both the VIEW permission check and the
			// lookup through UserService.
			if (user == null) {
				return null;
			}
		}

		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW);

		return resource.getUser(userName);
	}

	/**
	 * Stores a user.
	 */
	@PUT
	@ARequiresNoPermission
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response putUser(@RequestBody UserService.UserData user) throws StorageException, ServiceException {
		UserService resource = resourceContext.getResource(UserService.class);
		// Passes the entity's own name as the path name, which satisfies UserService's
		// case-insensitive name match and leaves the entity to decide which user is stored.
		resource.putUser(user.userName, user);
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/**
	 * Deletes one or more users.
	 */
	@DELETE
	@Path("/{users}")
	@ARequiresNoPermission
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response deleteUsers(@Parameter(description = "The user names to delete. May be either a single user name "
			+ "or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws ServiceException, StorageException {
		// Checked here for every name before UserService.deleteUsers, which repeats the same check
		// after its Administrators-group guard.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);

		UserService resource = resourceContext.getResource(UserService.class);

		String result = resource.deleteUsers(userNames);
		// An empty string means no name was skipped; otherwise the text listing the skipped users
		// is returned as plain text with status 200.
		if (result.isEmpty()) {
			return SolmeRioServiceBase.createSuccessResult().convertToResponse();
		} else {
			return Response.ok(result).type(MediaType.TEXT_PLAIN_TYPE).build();
		}
	}
}
