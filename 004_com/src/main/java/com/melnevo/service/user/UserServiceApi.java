package com.melnevo.service.user;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.api.authorization.ARequiresUserPermission;
import org.solmerio.engine.service.api.versioning.APublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.data.User;

/**
 * Public API of the remote service that manages user and their permissions inside Melnevo.
 */
@APublicApi(since = EMelnevoVersion.VERSION_5_2_0)
public interface UserServiceApi {

	/** The tag for User related Endpoints. */
	String USERS_TAG = "Users";

	/** Returns the list of all users that exist in Melnevo. */
	@GET
	@ARequiresNoPermission(description = "Only users visible to the user are returned in the get all queries.")
	@Operation(summary = "Get all users", description = "Returns a list of all users.", tags = {USERS_TAG})
	List<User> getAllUsers() throws StorageException;

	/** Returns the user with the given name under which it is used throughout Melnevo. */
	@GET
	@Path("/{user}")
	@Operation(summary = "Get user", description = "Returns information about one user.", tags = {USERS_TAG})
	@ARequiresUserPermission(EBasicPermission.VIEW)
	User getUser(@PathParam("user") String userName) throws StorageException;

	/**
	 * Updates the data of an existing user or creates one if it does not exist yet.
	 */
	@PUT
	@Path("/{user}")
	@Operation(summary = "Update user", description = "Creates a new user or overwrites an existing one.", tags = {USERS_TAG})
	@ARequiresNoPermission(
			description =
					"The user needs either CREATE_USER or EDIT user permissions to create or edit the user "
							+
							"and EDIT permissions on the groups the user is added to or removed from.")
	void putUser(@PathParam("user") String userName,
			@RequestBody(required = true) UserService.UserData userPlugins) throws StorageException, ServiceException;

	/**
	 * Delete multiple (local) users of the server at once.
	 */
	@DELETE
	@Path("/{users}")
	@Operation(summary = "Delete users", description = "Deletes the given users.", tags = {USERS_TAG})
	@ARequiresUserPermission(value = EBasicPermission.DELETE, entityPathParameter = "users")
	String deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name " +
					"or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws ServiceException, StorageException;

}
