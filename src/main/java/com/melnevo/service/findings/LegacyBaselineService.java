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
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * <p>
 * Legacy service to list, create, update and delete the baselines of a project.
 * </p>
 */
@Path("p/{project}/baselines")
@Hidden
public class LegacyBaselineService extends ApiBase {

	/**
	 * Returns all baselines stored for the project.
	 *
	 * @param detail
	 * 		If <code>true</code>, the {@link BaselineInfo} objects are returned, otherwise only the baseline names.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Object getAllBaselines(@QueryParam("detail") @DefaultValue("false") boolean detail) throws StorageException {
		// Returns either all baseline infos or just their names, depending on the detail flag;
		// both lists keep the index's entry order.
		PairList<String, BaselineInfo> allBaselines = getIndex().getAllEntries();
		if (detail) {
			return allBaselines.extractSecondList();
		} else {
			return allBaselines.extractFirstList();
		}
	}

	/**
	 * Returns details for the given baseline.
	 *
	 * @param baselineName
	 * 		The name of the baseline.
	 * @param exists
	 * 		If <code>false</code>, a {@link BaselineInfo} object is returned.
	 * 		Otherwise a boolean indicating whether the baseline exists.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("/{baseline}")
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Object getBaseline(@PathParam("baseline") String baselineName,
			@QueryParam("exists") boolean exists) throws StorageException {
		BaselineInfo baseline = getIndex().getValue(baselineName);

		// With exists set, a missing baseline yields false rather than an error; without it, a
		// missing baseline is a bad request.
		if (exists) {
			return baseline != null;
		} else {
			if (baseline == null) {
				throw new BadRequestException("Resource for " + baselineName + " doesn't exist.");
			}
			return baseline;
		}
	}

	/**
	 * Create or update a baseline. Returns a success message.
	 *
	 * @param newBaselineInfo
	 * 		A {@link BaselineInfo} object containing the requested properties for the baseline.
	 */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("/{baseline}")
	@PUT
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response createOrUpdateBaseline(@RequestBody BaselineInfo newBaselineInfo) throws StorageException {
		// The key comes from the request body's name, not from the path parameter, so a body
		// naming another baseline writes under that name.
		getIndex().setValue(newBaselineInfo.getName(), newBaselineInfo);
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/**
	 * Delete the baseline.
	 *
	 * @param baseline
	 * 		The name of the baseline.
	 */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("/{baseline}")
	@DELETE
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response deleteBaseline(@PathParam("baseline") String baseline) throws StorageException {
		// Deleting a non-existing baseline is rejected as a bad request instead of being a silent
		// no-op.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);

		if (currentBaseline == null) {
			throw new BadRequestException("Element doesn't exist: " + baseline);
		}

		// Removal uses the stored baseline's own name, which is the key it was saved under by
		// createOrUpdateBaseline.
		getIndex().removeValue(currentBaseline.getName());

		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/**
	 * Opens and returns the baseline index.
	 */
	@SuppressWarnings("unchecked")
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// The baseline index is opened without a history option; the cast assumes BaselineIndex is
		// a value index of BaselineInfo.
		return (ValueIndexBase<BaselineInfo>) openProjectIndex(BaselineIndex.class, null);
	}

}
