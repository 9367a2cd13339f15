/*
 * Returns the performance metric entries recorded since a cutoff derived from the max-seconds
 * parameter. process checks the view-system-status permission, accepts only GET and requires the
 * parameter. It converts the seconds into a start time counted back from now, rejects a start at
 * or before the epoch, and serializes whatever the global PerformanceMetricsIndex returns for that
 * start.
 */
package com.melnevo.service.system.performance;

import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides a trend of performance metrics.
 */
@ASolmeRioService(id = "performance-metrics-trend", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides a trend of performance metrics.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the performance metric entries of previous days.", returnValue = "A list of performance metric entries.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "max-seconds", description = "The number of seconds of trend data to include.", required = true)
public class PerformanceMetricsTrendService extends SolmeRioServiceBase {

	/** Parameter specifying the maximum seconds. */
	public static final String MAX_SECONDS_PARAMETER = "max-seconds";

	@SuppressWarnings("unchecked")
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so callers without the permission are refused before
		// the method or parameter is examined.
		getPermissions().checkViewSystemStatus();
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(MAX_SECONDS_PARAMETER);
		// The value is read as an int; requireParameter has already been called for it.
		int maxSeconds = query.getIntParameter(MAX_SECONDS_PARAMETER, 0);
		// The 1000L literal makes the product long, so large second counts do not overflow int
		// arithmetic; for example 3,000,000 seconds gives 3,000,000,000 ms, above the int maximum.
		// For 86400 seconds the start lies 86,400,000 ms, one day, before now.
		long startTime = System.currentTimeMillis() - maxSeconds * 1000L;
		// A request reaching back to or past the epoch leaves a start of zero or below and is
		// refused.
		if (startTime <= 0) {
			throw new BadRequestException("Requesting too many seconds!");
		}

		PerformanceMetricsIndex performanceMetricsIndex = openGlobalIndex(PerformanceMetricsIndex.class, null);
		// The start time is in epoch milliseconds; selecting entries from it is left to the index.
		return serializeObjectToHttp(performanceMetricsIndex.getMetricsTrend(startTime), query);
	}
}
