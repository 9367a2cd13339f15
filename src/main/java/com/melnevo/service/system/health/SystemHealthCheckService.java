/*
 * Runs the requested health checks and returns a NAGIOS-style plain-text report. It holds a
 * summary line with the worst status and its ordinal as return code, followed by one line per
 * reported check. process checks the view-system-status permission, resolves the check list from
 * the query, runs each check in order and tracks the worst status. The return code depends on the
 * declaration order of EHealthCheckStatus, where OK, WARNING and CRITICAL have ordinals 0, 1 and
 * 2.
 */
package com.melnevo.service.system.health;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Performs some health checks and reports results in NAGIOS format.
 */
@ASolmeRioService(id = "health-check", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns health information in NAGIOS format. "
		+ "The intended return code is part of the first returned line.")
@ASolmeRioServiceParameterDocs({
		// The name attributes reuse the parameter constants, so the documented names follow any
		// change to their values.
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthCheckService.CHECK_PARAMETER_NAME, description = "One or more enabled checks."
				+ " If none is given, all checks are activated."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthCheckService.CRITICAL_ONLY, description = "Optional boolean parameter."
				+ " If set, only critical statuses are returned.") })
public class SystemHealthCheckService extends SolmeRioServiceBase {

	/** Name of the parameter that holds the check names. */
	/* package */static final String CHECK_PARAMETER_NAME = "check";

	/** If set, only critical values. */
	/* package */static final String CRITICAL_ONLY = "critical-only";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any check, so a caller without the permission triggers no check at all.
		getPermissions().checkViewSystemStatus();

		StringBuilder resultBuilder = new StringBuilder();

		boolean criticalOnly = query.getBooleanParameter(CRITICAL_ONLY, false);
		List<ESystemHealthCheck> checks = determineChecks(query);
		EHealthCheckStatus worst = EHealthCheckStatus.OK;
		for (ESystemHealthCheck check : checks) {
			Pair<EHealthCheckStatus, String> result = check.performCheck(getServiceInfo());
			EHealthCheckStatus status = result.getFirst();
			// With critical-only set, OK and WARNING results are dropped and also left out of the
			// worst status, so the summary can read OK even when warnings exist.
			if (criticalOnly && status.ordinal() < EHealthCheckStatus.CRITICAL.ordinal()) {
				continue;
			}
			resultBuilder.append(check + " " + status + " - " + result.getSecond() + "\n");
			if (status.ordinal() > worst.ordinal()) {
				worst = status;
			}
		}

		// Example: checks returning OK and WARNING give Status summary: WARNING (RC: 1); with no
		// reported lines it is OK (RC: 0).
		String summary = "Status summary: " + worst + " (RC: " + worst.ordinal() + ")\n";
		return new HttpResult(EMimeType.PLAIN, summary + resultBuilder.toString());
	}

	/**
	 * Returns the list of checks to perform.
	 *
	 * @throws BadRequestException,
	 *             in case an unknown check was given.
	 */
	private static List<ESystemHealthCheck> determineChecks(HttpQuery query) throws BadRequestException {
		String[] checkParameters = query.getParameters().get(CHECK_PARAMETER_NAME);
		// A missing or empty check parameter runs every check in declaration order.
		if (checkParameters == null || checkParameters.length == 0) {
			return Arrays.asList(ESystemHealthCheck.values());
		}

		List<ESystemHealthCheck> checks = new ArrayList<>();
		for (String parameter : checkParameters) {
			// Names match case-insensitively, e.g. disk selects DISK; a name given twice runs that
			// check twice.
			ESystemHealthCheck check = EnumUtils.valueOfIgnoreCase(ESystemHealthCheck.class, parameter);
			if (check == null) {
				// One unknown name rejects the whole request before any check runs.
				throw new BadRequestException("Unknown check name: " + parameter);
			}
			checks.add(check);
		}
		return checks;
	}

}
