package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Hidden;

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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Service for dealing with access keys. This exists only for legacy support reasons, in order to remove the users/
 * prefix. Delegates to the AccessKeyService.
 */
@Hidden
@Path("access-keys/{user}")
public class LegacyAccessKeyService extends ApiBase {

    /**
     * Injected by the JAX-RS runtime and used to obtain the AccessKeyService resource this class
     * delegates to.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Returns an access key of the user with the given username.
     *
     * @param userName the user owning the queried access key.
     * @throws BadRequestException   if there is no user with this name.
     * @throws UnauthorizedException if the currently logged in user doesn't have
     *                               sufficient rights to query this access key.
     */
    @GET
    @RequiresNoPermission
    @Consumes(MediaType.WILDCARD)
    @Produces({MediaType.TEXT_PLAIN, "application/xml", "text/xml", "application/json"})
    public String getAccessKey(@PathParam("user") String userName) throws StorageException, BadRequestException, UnauthorizedException {
        // The existence check comes before the permission check, so an unknown user yields a bad
        // request rather than an authorization error.
        if (openGlobalIndex(UserIndex.class, null).getValue(userName) == null) {
            throw new BadRequestException("User of query target doesn't exist: " + userName);
        }

        // The permission check happens here because the method is annotated with
        // RequiresNoPermission.
        checkServiceAccess(userName);
        // Taken from the resource context rather than created directly, so the delegate gets its
        // injected fields.
        AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
        return resource.getAccessKey(userName);
    }

    /**
     * Creates a new random access key for the given user, inserts it into the AccessKeyIndex and returns the new access
     * key.
     *
     * @param userName the user for which to create a new access key.
     * @throws BadRequestException   if there is no user with this name.
     * @throws UnauthorizedException if the currently logged in user doesn't have sufficient rights to create a new
     *                               access key for this user.
     */
    @PUT
    @RequiresNoPermission
    @Consumes(MediaType.WILDCARD)
    @Produces({MediaType.TEXT_PLAIN, "application/xml", "text/xml", "application/json"})
    public String createNewRandomAccessKey(@PathParam("user") String userName)
            throws StorageException, BadRequestException, UnauthorizedException {

        // The same order as in getAccessKey: existence first, then permission, then delegation.
        if (openGlobalIndex(UserIndex.class, null).getValue(userName) == null) {
            throw new BadRequestException("User of query target doesn't exist: " + userName);
        }

        checkServiceAccess(userName);
        AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
        return resource.createNewRandomAccessKey(userName);
    }

    /**
     * Removes the access key for the specified user.
     *
     * @param userName the user for which to remove the access key.
     * @throws BadRequestException   if there is no user with this name.
     * @throws UnauthorizedException if the currently logged in user doesn't have
     *                               sufficient rights to delete this access key.
     */
    @DELETE
    @RequiresNoPermission
    @Consumes(MediaType.WILDCARD)
    @Produces({MediaType.TEXT_PLAIN, "application/xml", "text/xml", "application/json"})
    public Response removeAccessKey(@PathParam("user") String userName)
            throws StorageException, UnauthorizedException, BadRequestException {

        // The same order as in getAccessKey: existence first, then permission, then delegation.
        if (openGlobalIndex(UserIndex.class, null).getValue(userName) == null) {
            throw new BadRequestException("User of query target doesn't exist: " + userName);
        }

        checkServiceAccess(userName);
        AccessKeyService resource = resourceContext.getResource(AccessKeyService.class);
        resource.removeAccessKey(userName);
        // The delegate's result is not used; a generic success result is always returned.
        return SolmeRioServiceBase.createSuccessResult().convertToResponse();
    }

    /**
     * Checks whether the currently logged in user is allowed to edit the access key for the specified profile. The user
     * needs to be the owner of the profile or have EDIT permission for the profile.
     */
    private void checkServiceAccess(String username) throws UnauthorizedException {
        // getUser may return null, for example for anonymous requests; in that case only the EDIT
        // permission can grant access.
        if ((getUser() != null && getUser().getUsername().equals(username))
                || getPermissions()
                .hasBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.EDIT)) {
            return;
        }

        throw new UnauthorizedException(
                "May only edit own user or users for which you have EDIT permissions!");
    }

}
