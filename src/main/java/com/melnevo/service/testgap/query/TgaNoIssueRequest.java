/*
 * Builds a test gap request for code that has not been linked to any issue. The interface's
 * factory selects this type when the query's "issueId" parameter equals "[no-issue]". Its
 * retriever is a single-issue retriever that receives the method-issue index, which neither the
 * path nor the file-list request passes on.
 */
package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.SingleIssueDataRetriever;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Represents a request for all code that has not been linked to any issue.
 */
public class TgaNoIssueRequest extends TgaRequestBase {

	/** Constructor */
	public TgaNoIssueRequest(long baseline, CommitDescriptor endCommit, CoverageSourceOptions coverageSourceOptions,
							 ISolmeRioServiceInfo serviceInfo) {
		// No extra state is needed; the issue-less scope comes entirely from the retriever chosen
		// below.
		super(coverageSourceOptions, baseline, endCommit, serviceInfo);
	}

	/**
	 * Only the method-issue index, the method info index, the last-tested index, the partition
	 * update index and the cross annotator are used; the container index, the architecture mapping
	 * index and the logger are ignored.
	 */
	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
													MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex, ContainerIndex containerIndex,
													MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
													ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
													ILogger logger) throws StorageException {
		// No issue id is passed, unlike in the single-issue request path, so the retriever works
		// only from the method-issue index.
		return new SingleIssueDataRetriever(coverageSourceOptions.getPartitions(methodLastTestedIndex), methodInfoIndex,
				methodLastTestedIndex, partitionLastUpdateIndex, crossAnnotator, methodIssueIndex);
	}

	/** Creates instance from GET/POST query */
	public static TgaNoIssueRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Both the baseline and the end commit come from the query, each resolved through a
		// freshly fetched commit descriptor factory; the baseline is reduced to its timestamp.
		return new TgaNoIssueRequest(TimeIntervalBasedServiceUtils.getBaselineCommit(query,
				getCommitDescriptorFactory(serviceInfo)).getTimestamp(),
				TimeIntervalBasedServiceUtils.getEndCommit(query, getCommitDescriptorFactory(serviceInfo)),
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// A constant text with no request parameters in it.
		return "Test gap data for methods not linked to an issue";
	}
}
