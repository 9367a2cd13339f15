package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service delivering original file content. */
public interface CodeDownloadServiceApi {

	/** Returns the original code. */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Operation(summary = "Download source code", description = "Starts a download of the file with the given uniform path")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response getCode(
			@Parameter(description = "The uniformPath to the to be downloaded.", required = true) @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit for which the file content should be retrieved.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws ServiceException, StorageException;

}
