/*
 * Serves REST read, create or update, and delete calls for a project's findings baselines under
 * p/{project}/baselines, and is hidden from the generated API docs. Every method works on
 * BaselineIndex, keyed by baseline name, and opens it anew through getIndex on each call.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresProjectPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Service API for settings baselines for findings. */
@Path("p/{project}/baselines")
@Hidden
public class LegacyBaselineService extends ApiBase {

	/** Returns a list of all baselines. */
	@ARequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Object getAllBaselines(@QueryParam("detail") @DefaultValue("false") boolean detail)
			throws StorageException {
		// Each entry pairs a baseline name with its info. With detail the caller gets the info
		// objects, otherwise only the names.
		PairList<String, BaselineInfo> allBaselines = getIndex().getAllEntries();
		if (detail) {
			return allBaselines.extractSecondList();
		}
		return allBaselines.extractFirstList();
	}

	/** Returns details on a specific baseline. */
	@ARequiresProjectPermission(EProjectPermission.VIEW)
	@Path("/{baseline}")
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Object getBaseline(@PathParam("baseline") String baselineName, @QueryParam("exists") boolean exists)
			throws StorageException {
		// A missing name gives null here, which both branches below rely on.
		BaselineInfo baseline = getIndex().getValue(baselineName);

		// With exists set the call only reports presence as a boolean and never fails for an
		// unknown name.
		if (exists) {
			return baseline != null;
		}

		// An unknown baseline is reported as a bad request rather than as not found.
		if (baseline == null) {
			throw new BadRequestException("Resource for " + baselineName + " doesn't exist.");
		}
		return baseline;
	}

	/** Creates a new baseline or updates an existing one. */
	@ARequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("/{baseline}")
	@PUT
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response createOrUpdateBaseline(@RequestBody BaselineInfo newBaselineInfo) throws StorageException {
		// The key is the name inside the request body, because the path segment is not bound in
		// this method. A PUT to /a whose body is named "b" stores or overwrites the entry "b".
		getIndex().setValue(newBaselineInfo.getName(), newBaselineInfo);
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Delete a baseline. */
	@ARequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("/{baseline}")
	@DELETE
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response deleteBaseline(@PathParam("baseline") String baseline) throws StorageException {

		// Looked up first so that deleting an unknown name fails with a bad request instead of
		// silently doing nothing.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);
		if (currentBaseline == null) {
			throw new BadRequestException("Element doesn't exist: " + baseline);
		}

		getIndex().removeValue(currentBaseline.getName());
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Return the index. */
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// No instance field caches the index, so every request reads the current project index.
		return openProjectIndex(BaselineIndex.class, null);
	}

}
