package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/** API interface for access keys. */
public interface AccessKeyServiceApi {

    /** Get the access key of the user or an empty string if it does not exist. */
    @GET
    @Operation(summary = "Get Access Key", description = "Get the user's access key or an empty string if no access key exists yet.", tags = "Users")
    @RequiresUserPermission(EBasicPermission.EDIT)
    public String getAccessKey(@PathParam("user") String user) throws StorageException;

    /** Creates a new access key and revokes any already existing access keys. */
    @POST
    @Operation(summary = "Generate Access Key", description = "Generates a new access key and revokes any already existing access keys.", tags = "Users")
    @RequiresUserPermission(EBasicPermission.EDIT)
    public String createNewRandomAccessKey(@PathParam("user") String user) throws StorageException;

    /** Removes the access key of the user. */
    @DELETE
    @Operation(summary = "Revoke Access Key", description = "Revokes the user's access key.", tags = "Users")
    @RequiresUserPermission(EBasicPermission.EDIT)
    public void removeAccessKey(@PathParam("user") String user) throws StorageException;
}
