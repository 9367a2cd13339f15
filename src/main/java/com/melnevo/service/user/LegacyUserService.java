/*
 * Serves the /users REST paths, which are hidden from the API docs, and delegates listing, lookup,
 * creation and deletion of users to a UserService obtained from the JAX-RS resource context. Every
 * method is annotated as needing no permission. Lookup and deletion therefore check user
 * permissions explicitly before delegating, while listing and writing make no check of their own
 * here.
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
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Legacy API implementation to display user entries in the frontend.
 *
 * @see UserServiceApi for api documentation
 */
@Path("/users")
@Hidden
public class LegacyUserService extends ApiBase {

	/** Path Parameter the name of the user referencing the user when logged in. */
	private static final String CURRENT_USER_TARGET = ":current";

	/**
	 * Injected by the JAX-RS runtime; getUserService reads it on every call, so it must be set
	 * before any endpoint method runs.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@RequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, "text/xml", MediaType.APPLICATION_JSON })
	public List<User> getAllUsers() throws StorageException {
		return getUserService().getAllUsers();
	}

	@GET
	@Path("/{user}")
	@RequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, "text/xml", MediaType.APPLICATION_JSON })
	public User getUser(
			@PathParam("user") String userName) throws StorageException, UnauthorizedException {
		UserService userService = getUserService();

		// The path value :current stands for the logged-in user and is replaced by that user's
		// name. If the user index holds no entry for that name, the method returns null before any
		// permission check. Other names go straight to the VIEW check.
		if (userName.equals(CURRENT_USER_TARGET)) {
			userName = info.getUser().getUsername();
			UserIndex index = openGlobalIndex(UserIndex.class, null);
			User user = index.getValue(userName);
			if (user == null) {
				return null;
			}
		}
		// VIEW is checked against the resolved name, so a request for :current made by user x
		// needs VIEW permission on x.
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW);

		return userService.getUser(userName);
	}

	@PUT
	@RequiresNoPermission
	@Consumes({ MediaType.APPLICATION_XML, "text/xml", MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, "text/xml", MediaType.APPLICATION_JSON })
	public Response putUser(
			@RequestBody UserService.UserData user) throws StorageException, ServiceException {
		UserService userService = getUserService();
		// The name to store under comes from the request body, because this PUT has no user path
		// parameter, unlike UserServiceApi.putUser.
		userService.putUser(user.userName, user);
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	@DELETE
	@Path("/{users}")
	@RequiresNoPermission
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, "text/xml", MediaType.APPLICATION_JSON })
	public Response deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws ServiceException, StorageException {
		// DELETE permission is checked for every listed name before any deletion is attempted.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);

		UserService userService = getUserService();
		String result = userService.deleteUsers(userNames);

		// An empty result string from UserService counts as success; any other string is sent back
		// as plain text with status 200.
		if (result.isEmpty()) {
			return SolmeRioServiceBase.createSuccessResult().convertToResponse();
		}
		return Response.ok(result).type(MediaType.TEXT_PLAIN_TYPE).build();
	}

	/** Obtains the {@link UserService} from the resource context of this service. */
	private UserService getUserService() {
		return resourceContext.getResource(UserService.class);
	}

}
