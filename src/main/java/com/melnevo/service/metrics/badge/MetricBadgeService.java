package com.melnevo.service.metrics.badge;

import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.table.MetricTableService;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/** Generates metric badges for a single metric. */
@ASolmeRioService(id = "metric-badge.svg", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which creates badges for a metric with its value/assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "metrics", description = "The metric name that will be evaluated, only one is allowed.", required = true)
public class MetricBadgeService extends MetricTableService {

	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive)
			throws ServiceException, StorageException {
		// Validation runs first so a request without exactly one metric is rejected before the
		// metric table is computed.
		checkQuery(query);
		// Only the row for the requested path itself (whose path relative to the requested one is empty) is used;
		// entries for other paths in the computed table are ignored.
		MetricTableEntry uniformPathMetricTableEntry = computeMetricTable(query, uniformPath, historyAccessOption)
				.stream()
				.filter(entry -> entry.relativePath.isEmpty())
				.findFirst().orElse(null);
		// With no row for the requested path there is nothing to render, so the request fails
		// instead of producing an empty badge.
		if (uniformPathMetricTableEntry == null) {
			throw new InternalServiceException("No metric found for uniform path \"" + uniformPath + "\"");
		}
		// The one requested metric is missing when limit-to-profile drops it, or for the empty
		// architecture root entry; that gives the error badge.
		if (uniformPathMetricTableEntry.metrics.isEmpty()) {
			return new HttpResult(EMimeType.SVG, BadgeCreatorBase.readErrorBadge());
		}
		// Taking the first metric relies on checkQuery having admitted exactly one metrics
		// parameter.
		MetricAssessment metricAssessment = uniformPathMetricTableEntry.metrics.get(0);
		return new HttpResult(EMimeType.SVG, MetricBadgeCreator.createBadge(metricAssessment));
	}

	/** Checks if there is only one metric specified */
	private static void checkQuery(HttpQuery query) throws BadRequestException {
		String[] metricsParameters = query.getParameters().get("metrics");
		// An absent parameter and a repeated parameter are both rejected; the message reports the
		// count, which is 0 when the parameter is missing.
		if (metricsParameters == null || metricsParameters.length != 1) {
			int parameterCount = 0;
			if (metricsParameters != null) {
				parameterCount = metricsParameters.length;
			}
			throw new BadRequestException("Request had " + parameterCount + " " + "metrics" + " "
					+ "parameters. Required is exactly one parameter!");
		}
	}

}
