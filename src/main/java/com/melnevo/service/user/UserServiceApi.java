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
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.data.User;

/**
 * User management REST endpoints.
 */
@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
public interface UserServiceApi {

	/**
	 * Returns a list of all users.
	 */
	@GET
	@RequiresNoPermission(description = "Only users visible to the user are returned in the get all queries.")
	@Operation(summary = "Get all users", description = "Returns a list of all users.", tags = {
			"Users" })
	List<User> getAllUsers() throws StorageException;

	/**
	 * Return information about one specific user.
	 */
	@GET
	@Path("/{user}")
	@Operation(summary = "Get user", description = "Returns information about one user.", tags = {
			"Users" })
	@RequiresUserPermission(EBasicPermission.VIEW)
	User getUser(
			@PathParam("user") String userName) throws StorageException;

	/**
	 * Creates the given user or overwrites an existing user with the same name.
	 */
	@PUT
	@Path("/{user}")
	@Operation(summary = "Update user", description = "Creates a new user or overwrites an existing one.", tags = {
			"Users" })
	@RequiresNoPermission(description = "The user needs either " + "CREATE_USER or EDIT user permissions to create "
			+ "or edit the user and EDIT permissions on " + "the groups the user is added to or removed from.")
	void putUser(
			@PathParam("user") String userName,
			@RequestBody(required = true) UserService.UserData user) throws StorageException, ServiceException;

	/**
	 * Deletes the given users or the user with the given name.
	 */
	@DELETE
	@Path("/{users}")
	@Operation(summary = "Delete users", description = "Deletes the given users.", tags = { "Users" })
	@RequiresUserPermission(value = EBasicPermission.DELETE, entityPathParameter = "users")
	String deleteUsers(
			@Parameter(description = "The user names to delete. May be either a single user name or a comma separated list of names.") @PathParam("users") List<String> userNames)
			throws ServiceException, StorageException;

}
