/*
 * Renders the metric history of a resource as CSV text. process cleans the target path, checks
 * read permission and requires the metric-indexes parameter. It then loads the trend entries
 * through MetricHistoryService.getMetricHistory, passing the whole query on. Each entry becomes
 * one row: its timestamp followed by the selected values in the order they were requested,
 * separated by commas.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the metric history for a resource.
 */
@ASolmeRioService(id = "metric-history-csv/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource as CSV.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "text", description = "Returns the history of metric values for the resource given after the slash. The data is to be interpreted with respect to the metrics schema available via the metrics service. ")
@ASolmeRioServiceParameterDocs({
		// Only metric-indexes is read in this class; the other documented parameters reach the
		// history lookup through the query object passed on below.
		@ASolmeRioServiceParameterDoc(name = "start", description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end of the history range (in milliseconds since 1970). If not provided, end with last available data."),
		@ASolmeRioServiceParameterDoc(name = "max-milliseconds", description = "The maximal number of milliseconds of history to return (backwards from the end). If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited."),
		@ASolmeRioServiceParameterDoc(name = MetricHistoryCSVService.METRIC_INDEXES_PARAMETER_NAME, required = true, description = "The index of the metric in the schema for which to retrieve the history") })
public class MetricHistoryCSVService extends SolmeRioServiceBase {

	/** Name of the metric indexes parameter */
	static final String METRIC_INDEXES_PARAMETER_NAME = "metric-indexes";

	/** Separator character for the CSV format */
	private static final char SEPARATOR_CHARACTER = ',';

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// For a target "src/a/", the trailing slash is stripped after cleaning, giving "src/a".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The permission check runs before any storage access, so a caller without read access
		// gets no history data.
		getPermissions().checkReadCurrentProject();

		query.requireParameter(METRIC_INDEXES_PARAMETER_NAME);
		// The order and any repeats are kept, so "3,0" produces the value at index 3 followed by
		// the value at index 0 in each row.
		List<Integer> metricIndexes = query.getIntegerListParameter(METRIC_INDEXES_PARAMETER_NAME);

		List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(query, uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		StringBuilder result = new StringBuilder();

		for (MetricTrendEntry entry : metricHistory) {
			result.append(entry.getTimestamp());
			result.append(SEPARATOR_CHARACTER);

			for (int i = 0; i < metricIndexes.size(); i++) {
				// A separator is written before every value except the first, so rows end without
				// a trailing comma.
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}

				int metricIndex = metricIndexes.get(i);
				// The index is checked against each row's own value array, and an out-of-range
				// index throws not-found, discarding all rows built so far.
				if (metricIndex < 0 || metricIndex >= entry.getValue().length) {
					throw new ServiceNotFoundException("Invalid metric index " + metricIndex);
				}
				result.append(entry.getValue()[metricIndex]);
			}

			// Each row ends with a line separator, and no header row is written.
			result.append(StringUtils.LINE_SEPARATOR);
		}

		// The whole CSV is built in memory and returned in one result.
		return new HttpResult(EMimeType.CSV, result.toString());
	}
}
