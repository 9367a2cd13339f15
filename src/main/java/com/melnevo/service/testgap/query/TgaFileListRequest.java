/*
 * Builds a test gap request limited to an explicit list of uniform paths. The static factory reads
 * the baseline and coverage options from an HTTP query but takes the end commit and the path list
 * from the caller. When data is retrieved, the stored list is passed, together with the partitions
 * resolved from the last-tested index, into a file-list retriever.
 */
package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.FileListDataRetriever;
import com.melnevo.service.testgap.index.ITgaDataRetriever;

import java.util.List;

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
 * Represents a request for untested code under a list of files.
 */
public class TgaFileListRequest extends TgaRequestBase {

	/**
	 * Kept as given, without a copy, so later changes to the caller's list reach the retriever.
	 */
	private final List<String> uniformPaths;

	/** Constructor */
	public TgaFileListRequest(List<String> uniformPaths, long baseline, CommitDescriptor endCommit,
							  CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		// The baseline, end commit, coverage options and service info are held by the shared base.
		super(coverageSourceOptions, baseline, endCommit, serviceInfo);
		this.uniformPaths = uniformPaths;
	}

	/**
	 * Unlike the path request, this ignores the container index, the architecture mapping index,
	 * the method-issue index and the logger.
	 */
	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
													MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex, ContainerIndex containerIndex,
													MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
													ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
													ILogger logger) throws StorageException {
		// Partitions are resolved from the coverage options against the last-tested index each
		// time a retriever is built, which can raise a storage exception.
		return new FileListDataRetriever(uniformPaths, coverageSourceOptions.getPartitions(methodLastTestedIndex),
				methodInfoIndex, methodLastTestedIndex, partitionLastUpdateIndex, crossAnnotator);
	}

	/** Creates a file list request from an {@link HttpQuery} */
	public static TgaFileListRequest createFromHttpQuery(List<String> uniformPaths, CommitDescriptor endCommit,
														 HttpQuery query,
														 ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Only the baseline commit's timestamp is kept; the commit itself is discarded.
		long baselineTimestamp = TimeIntervalBasedServiceUtils.getBaselineCommit(query,
				getCommitDescriptorFactory(serviceInfo)).getTimestamp();
		// The end commit is not read from the query here, so callers control which commit the
		// indices are read up to.
		return new TgaFileListRequest(uniformPaths, baselineTimestamp, endCommit,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// A fixed text that, unlike the path request's prefix, does not include the requested
		// files.
		return "Test gap data for different files";
	}
}
