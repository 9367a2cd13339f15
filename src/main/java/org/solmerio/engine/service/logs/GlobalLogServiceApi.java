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
 * Exports SolmeRio's global logs via the HTTP API.
 */
public interface GlobalLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	/**
	 * Returns the short log entries. Can be further restricted via the filtering
	 * parameters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	List<SHORT_LOG> getAllShortLogs(@BeanParam LogFilteringParams params) throws StorageException;

	/**
	 * Returns the short log entries (at least WARN priority). Can be further
	 * restricted via the filtering parameters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/warnings")
	List<SHORT_LOG> getShortLogsWarnings(@BeanParam LogFilteringParams params) throws StorageException;

	/**
	 * Returns the short log entries (at least ERROR priority). Can be further
	 * restricted via the filtering parameters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/errors")
	List<SHORT_LOG> getShortLogsErrors(@BeanParam LogFilteringParams params) throws StorageException;

	/** Returns the detailed log entry for the given timestamp. */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/details/{timestamp}")
	DETAIL_LOG getDetailedLog(@PathParam("timestamp") @Parameter(description = "The timestamp for which to retrieve the detailed log entry") long logId)
			throws StorageException;

	/**
	 * Obtains the frequencies of all log levels (INFO/WARN/ERROR) per project.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("/frequencies")
	List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException;

	/**
	 * Returns a file download of the logs. Can be further restricted via the
	 * filtering parameters and the maximum number of characters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/download")
	Response downloadLog(@BeanParam LogFilteringParams params,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Returns a file download of the log warnings (at least WARN priority). Can be
	 * further restricted via the filtering parameters and the maximum number of
	 * characters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/download/warnings")
	Response downloadWarningsLog(@BeanParam LogFilteringParams params,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Returns a file download of the log errors (at least ERROR priority). Can be
	 * further restricted via the filtering parameters and the maximum number of
	 * characters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("/download/errors")
	Response downloadErrorsLog(@BeanParam LogFilteringParams params,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/** Deletes all log entries. */
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@DELETE
	void deleteAllLogs() throws StorageException;

}
