/*
 * Serves line coverage for a single file under an older project path by forwarding every request
 * to the getTestCoverage method of TestCoverageService, with its path, commit descriptor and flags
 * unchanged. The route is hidden from the generated API description, and results can be rendered
 * as XML or JSON.
 */
package com.melnevo.service.resource;

import io.swagger.v3.oas.annotations.Hidden;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Legacy service that serves test coverage under the old project path by delegating to {@link TestCoverageService}.
 */
@Path("p/{project}/test-coverage/{uniformPath: .*}")
@Hidden
public class LegacyTestCoverageService extends ApiBase {

	/**
	 * Injected by the JAX-RS runtime and used to obtain a TestCoverageService instance whose own
	 * context and injections are set up by that runtime.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns the test coverage for a single file
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public LineCoverageInfo getPreCommitStatus(@PathParam("uniformPath") UniformPath uniformPath,
											   @QueryParam("t") UnresolvedCommitDescriptor commit,
											   @QueryParam("pretty") boolean pretty,
											   @QueryParam("include-method-coverage") boolean includeMethodAccurateCoverage)
			throws StorageException {

		// All path handling, filtering and merging happen in the delegate.
		return resourceContext.getResource(TestCoverageService.class).getTestCoverage(uniformPath, commit, pretty,
				includeMethodAccurateCoverage);
	}

}
