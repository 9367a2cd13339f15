/*
 * Reads the metric directory index at the start commit and at the end commit of the time range
 * supplied by the base class, takes the principal metric index, the list of metric indexes and the
 * interval boundaries from the query, and passes them to MetricDistributionProvider, which builds
 * the distribution with deltas. The principal metric is checked against the schema before the list
 * parameters are read. Both indexes are opened through openIndex, so each is read on its own
 * commit's branch and timestamp.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service which provides a metric distribution with deltas */
@ASolmeRioService(id = "metric-distribution-delta/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns metrics distribution with deltas for a resource sub-tree. "
		+ "A metric distribution delta can basically be thought of as a table "
		+ "which describes the distribution of the delta for a set of specified metrics "
		+ "with respect to a selected metric delta (called 'principal metric delta') "
		+ "according to a set of given ranges (which are consecutive "
		+ "intervals based on a set of given boundaries).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDistributonWithDelta", description = "Returns the metric distribution and deltas for the resource provided after the slash.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "principal-metric-index", required = true, description = "The index (in the metrics schema) of the principal metric delta."),
		@ASolmeRioServiceParameterDoc(name = "metric-indexes", required = true, description = "A comma-separated list of indexes (in the metrics schema) denoting the metric deltas for which to compute the metric delta distribution."),
		@ASolmeRioServiceParameterDoc(name = "boundaries", required = true, description = "A comma-separated list of boundaries for the desired distribution intervals.") })
public class MetricDistributionDeltaService extends TimeRangeResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// Unlike the two indexes, the schema is fetched without a history option, so it is not
		// tied to either commit of the range.
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath, getProjectStorageSystem());
		// The end index is opened before the start index, but the provider call below takes them
		// as start first, then end.
		MetricDirectoryIndex endIndex = openIndex(end, uniformPath);
		MetricDirectoryIndex startIndex = openIndex(start, uniformPath);

		// If the parameter is missing, the value is -1, and it goes to the validity check below
		// rather than straight to the provider.
		int principalMetricIndex = query.getIntParameter("principal-metric-index", -1);
		MetricDistributionService.checkValidDoubleMetric(schema, principalMetricIndex);

		// Both lists are given as comma-separated values and are passed to the provider as parsed.
		List<Integer> metricIndexes = query.getIntegerListParameter("metric-indexes");
		List<Double> boundaries = query.getDoubleListParameter("boundaries");

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		// Argument order matters: startIndex comes before endIndex here, the reverse of the order
		// in which they were opened.
		return metricDistributionProvider.getMetricDistributionWithDeltaFor(uniformPath, startIndex, endIndex, principalMetricIndex,
				metricIndexes,
				boundaries, getLogger());
	}

	/**
	 * Opens a metric directory index for the given commit and uniform path
	 */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit, String uniformPath) throws StorageException {
		// Reads at the commit's own branch and timestamp, so the start and end indexes may come
		// from different branches.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccess);
	}
}
