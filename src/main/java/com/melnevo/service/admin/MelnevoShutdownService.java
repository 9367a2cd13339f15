/*
 * Lets an administrator stop the running instance through ShutdownManager, with exit code 42 when
 * the restart parameter is true and 0 otherwise.
 */
package com.melnevo.service.admin;

import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to allow administrators to shutdown a running Melnevo instance
 * - optionally automatically restarted.
 */
@ASolmeRioService(id = "shutdown", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to shut down or restart a running Melnevo instance. " + "Use with care.")
@ASolmeRioServiceParameterDoc(name = MelnevoShutdownService.RESTART_PARAMETER, methods = EHttpMethod.GET,
							description = "If this is true, a restart instead of a shutdown will be issued.")
public class MelnevoShutdownService extends SolmeRioServiceBase {

	/** Name of the restart parameter. */
	public static final String RESTART_PARAMETER = "restart";

	/** Exit code to provoke restart. */
	private static final int RESTART_EXIT_CODE = 42;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The permission check comes first, so a caller without administrative access never
		// reaches the shutdown.
		getPermissions().checkAccessAdministrativeServices();

		int exitCode = 0;
		if (query.getBooleanParameter(RESTART_PARAMETER)) {
			exitCode = RESTART_EXIT_CODE;
		}

		// Logged before shutting down, so the request and its exit code are recorded before the
		// process is told to end.
		getLogger().warn("User requested shutdown of instance with exit code " + exitCode);
		ShutdownManager.getInstance().shutdown(exitCode);
		// Built only after shutdown returns, so the caller gets this result only if that call
		// comes back.
		return createSuccessResult();
	}
}
