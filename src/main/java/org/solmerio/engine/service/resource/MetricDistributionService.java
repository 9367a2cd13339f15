/*
 * Serves GET requests for the metric distribution of a resource sub-tree. processQuery opens the
 * metric directory index and schema for the path and requires three parameters. It checks that the
 * principal metric and every requested metric are numeric schema entries and parses the
 * boundaries. It then hands everything to a new MetricDistributionProvider and returns that
 * provider's list of range entries unchanged. checkValidDoubleMetric is public and static, so
 * other code can reuse the same index and type check.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Query resource metric distributions.
 */
@ASolmeRioService(id = "metric-distribution/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns metrics distributions for a resource sub-tree. A metric distribution can basically be"
		+ " thought of as a table which describes the distribution of a set of specified metrics with respect to a"
		+ " selected metric (called 'principal metric') according to a set of given ranges (which are consecutive intervals"
		+ " based on a set of given boundaries).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricDistributionEntry>", description = "Returns the metric distribution for the resource provided after the slash.")
@ASolmeRioServiceParameterDocs({
		// The documented parameter names are taken from the constants declared below, so the docs
		// and the parsing in processQuery use the same strings.
		@ASolmeRioServiceParameterDoc(name = MetricDistributionService.PRINCIPAL_METRIC_INDEX_PARAMETER, required = true, description = "The index (in the metrics schema) of the principal metric."),
		@ASolmeRioServiceParameterDoc(name = MetricDistributionService.METRIC_INDEXES_PARAMETER, required = true, description = "A comma-separated list of indexes (in the metrics schema) denoting the metrics for which to compute the metric distribution."),
		@ASolmeRioServiceParameterDoc(name = MetricDistributionService.BOUNDARIES_PARAMETER, required = true, description = "A comma-separated list of boundaries for the desired distribution intervals.") })
public class MetricDistributionService extends ResourceServiceBase {

	/** Name of the principal metric index parameter. */
	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";

	/** Name of the metric indexes parameter */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/** Name of the parameter value for specifying the boundary values. */
	public static final String BOUNDARIES_PARAMETER = "boundaries";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		// Get index and schema
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);
		// The schema is used only to validate the requested metric indexes before any distribution
		// is computed.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		// Check required parameters, set additional parameters, and collect
		// their values.
		query.requireParameter(PRINCIPAL_METRIC_INDEX_PARAMETER);
		query.requireParameter(METRIC_INDEXES_PARAMETER);
		query.requireParameter(BOUNDARIES_PARAMETER);

		// The fallback -1 is never a valid schema position, so checkValidDoubleMetric rejects it
		// with a not-found error instead of letting it reach the provider.
		int principalMetricIndex = query.getIntParameter(PRINCIPAL_METRIC_INDEX_PARAMETER, -1);
		checkValidDoubleMetric(schema, principalMetricIndex);

		// Each requested index is validated in turn, and the first bad one aborts the request; an
		// empty list passes the loop without any check.
		List<Integer> metricIndexes = query.getIntegerListParameter(METRIC_INDEXES_PARAMETER);
		for (Integer metricIndex : metricIndexes) {
			checkValidDoubleMetric(schema, metricIndex);
		}
		// The boundaries are not sorted or deduplicated here because the provider keys its bins in
		// a TreeMap, which orders them and merges equal values; an extra bin above the largest
		// boundary is always added there.
		List<Double> boundaries = query.getDoubleListParameter(BOUNDARIES_PARAMETER);
		
		// A fresh provider is created per request because it keeps its bins, totals and min/max
		// principal values in instance fields that each calculation resets.
		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		
		Object metricDistributionFor = metricDistributionProvider.getMetricDistributionFor(uniformPath, index,
				principalMetricIndex, metricIndexes, boundaries, getLogger());
		return metricDistributionFor;
	}

	/**
	 * Checks if a metric at the given index in the schema is numeric and throws an exception in case
	 * of an invalid index or a type mismatch.
	 */
	public static void checkValidDoubleMetric(MetricDirectorySchema schema, int index) throws ServiceException {
		// Valid positions run from 0 to size-1; for a schema of 5 entries, -1 and 5 both throw.
		if (index < 0 || index >= schema.getEntries().size()) {
			throw new ServiceNotFoundException("Invalid metric index  " + index);
		}

		// Only NUMERIC metrics pass, which matches the provider casting every principal and
		// requested metric value to Double.
		if (schema.getEntries().get(index).getValueType() != EMetricValueType.NUMERIC) {
			throw new ServiceNotFoundException("Metric with index " + index + " is not a numeric metric");
		}
	}

}
