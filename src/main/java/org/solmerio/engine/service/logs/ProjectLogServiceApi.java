package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * API for accessing the project specific service logs
 */
public interface ProjectLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	/**
	 * Returns a list of short log entries for the given filter and page criteria.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	List<SHORT_LOG> getAllShortLogs(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String projectId,
			@BeanParam LogFilteringParams params) throws StorageException;

	/**
	 * Returns a list of short warning log entries for the given filter and page criteria.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/warnings")
	List<SHORT_LOG> getShortLogsWarnings(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project,
			@BeanParam LogFilteringParams params) throws StorageException;

	/**
	 * Returns a list of short error log entries for the given filter and page criteria.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/errors")
	List<SHORT_LOG> getShortLogsErrors(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project,
			@BeanParam LogFilteringParams params) throws StorageException;

	/**
	 * Returns a detailed log by timestamp.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/details/{timestamp}")
	DETAIL_LOG getDetailedLog(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project,
			@PathParam("timestamp") @Parameter(description = "The timestamp for which to retrieve the detailed log entry") long timestamp) throws StorageException;

	/**
	 * Returns a list of {@link ProjectLogLevelFrequencies} for the given project.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/frequencies")
	List<ProjectLogLevelFrequencies> getLogFrequencies(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project) throws StorageException;

	/**
	 * Returns a text file with all log entries for the given filter and page criteria.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/download")
	Response downloadLog(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project,
			@BeanParam LogFilteringParams params, @QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Returns a text file with all warning log entries for the given filter and page criteria.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/download/warnings")
	Response downloadWarningsLog(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project,
			@BeanParam LogFilteringParams params, @QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Returns a text file with all error log entries for the given filter and page criteria.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/download/errors")
	Response downloadErrorsLog(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project,
			@BeanParam LogFilteringParams params, @QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Deletes all log entries for a project.
	 */
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@DELETE
	void deleteAllLogs(@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") String project) throws StorageException;

}
