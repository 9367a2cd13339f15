/*
 * Renders one metric of the requested path as an SVG badge, reusing the metric table computation
 * it inherits. process passes the request to the inherited handling, and turns authorization and
 * bad-request failures into badge images instead of error responses. processQuery first insists on
 * exactly one metric parameter. It then computes the table for the path, picks the row for the
 * path itself and hands that row's first assessment to MetricBadgeCreator.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.metrics.table.MetricTableService;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Creates badges for a single specified metric.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "metric-badge.svg", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which creates badges for a metric with its value/assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.CONSIDERED_METRICS_PARAMETER, description = "The metric name that will be evaluated, only one is allowed.", required = true)
public class MetricBadgeService extends MetricTableService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		try {
			return super.process(query);
		} catch (UnauthorizedException e) {
			// Unauthorized callers get a dedicated badge image rather than an HTTP error, so an
			// embedded badge still shows something.
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		} catch (BadRequestException e) {
			// Any bad request that reaches this point becomes a generic error badge, including the
			// one checkQuery throws when the metric count is not exactly one.
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive)
			throws ServiceException, StorageException {
		// Validating first means a malformed request fails before any threshold configuration or
		// index is loaded.
		checkQuery(query);

		// The table holds one row per collected sub-path. Only the row whose relative path equals
		// the requested uniform path is kept, and if there is no such row the result is null.
		MetricTableEntry uniformPathMetricTableEntry = computeMetricTable(query, uniformPath, historyAccessOption)
				.stream()
				// compute*Table always returns us a list, even if the path is a single file
				.filter(entry -> uniformPath.equals(entry.relativePath)).findFirst().orElse(null);

		if (uniformPathMetricTableEntry == null) {
			throw new InternalServiceException("No metric found for uniform path \"" + uniformPath + "\"");
		}

		// The list can be empty, for example when limit-to-profile skipped the metric or an
		// architecture root had no architectures. That case returns an error badge instead of
		// failing at get(0).
		if (uniformPathMetricTableEntry.metrics.isEmpty()) {
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
		MetricAssessment metricAssessment = uniformPathMetricTableEntry.metrics.get(0);
		return new HttpResult(EMimeType.SVG, MetricBadgeCreator.createBadge(metricAssessment));
	}

	private static void checkQuery(HttpQuery query) throws BadRequestException {
		String[] metricsParameters = query.getParameters().get(CONSIDERED_METRICS_PARAMETER);
		// The check passes only for exactly one value. For example, metrics=a&metrics=b has length
		// 2 and fails with "Request had 2 metrics parameters".
		if (metricsParameters != null && metricsParameters.length == 1) {
			return;
		}

		// When the parameter is missing, the count stays 0 for the error message.
		int parameterCount = 0;
		if (metricsParameters != null) {
			parameterCount = metricsParameters.length;
		}

		throw new BadRequestException(
				"Request had " + parameterCount + " " + CONSIDERED_METRICS_PARAMETER +
						" parameters. Required is exactly one parameter!");
	}

}
