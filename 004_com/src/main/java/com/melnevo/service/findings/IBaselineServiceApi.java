package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.ARequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.APublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service API for settings baselines for findings.
 */
@APublicApi(since = EMelnevoVersion.VERSION_5_2_0)
public interface IBaselineServiceApi {

	/** Tag name for usage in annotations */
	String BASELINES_TAG = "Baselines";

	/** Returns a list of all baselines. */
	@GET
	@ARequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all baselines", description = "Returns a list of all configured baselines for the project.", tags = BASELINES_TAG)
	List<BaselineInfo> getAllBaselines() throws StorageException;

	/** Returns details on a specific baseline. */
	@GET
	@Path("/{baseline}")
	@ARequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get baseline", description = "Returns details on a configured baseline.", tags = BASELINES_TAG)
	BaselineInfo getBaseline(@PathParam("baseline") String baselineName) throws StorageException;

	/** Creates a new baseline or updates an existing one. */
	@PUT
	@Path("/{baseline}")
	@ARequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Operation(summary = "Update baseline", description = "Creates a new or updates an existing baseline.", tags = BASELINES_TAG)
	void createOrUpdateBaseline(@PathParam("baseline") String baselineName,
			@RequestBody(required = true) BaselineInfo baselineInfo) throws StorageException;

	/** Delete a baseline. */
	@DELETE
	@Path("/{baseline}")
	@Operation(summary = "Delete baseline", description = "Deletes a baseline.", tags = BASELINES_TAG)
	@ARequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	void deleteBaseline(@PathParam("baseline") String baselineName) throws StorageException;
}
