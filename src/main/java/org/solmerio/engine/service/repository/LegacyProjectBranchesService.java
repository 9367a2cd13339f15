package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Hidden;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.BranchesInfo;

/**
 * Legacy service to get the branches of a project. With Melnevo 5.3 a new one
 * was introduced, see {@link ProjectBranchesService}.
 */
@Path("p/{project}/branches")
@Hidden
public class LegacyProjectBranchesService extends ApiBase {

	/**
	 * Injected by JAX-RS so the new service is obtained as a managed resource with its own
	 * context.
	 */
	@Context
	private ResourceContext resourceContext;
  
	/**
	 * Returns the branches info of the project by delegating to
	 * {@link ProjectBranchesService#getBranches()}.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public BranchesInfo getBranches() throws StorageException {
		// Delegating keeps this legacy path returning the same data as the current branches
		// endpoint.
		return resourceContext.getResource(ProjectBranchesService.class).getBranches();
	}
}
