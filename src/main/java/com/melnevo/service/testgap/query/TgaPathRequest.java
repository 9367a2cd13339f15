/*
 * Builds a test gap request for all code under one path taken from the query target. The path is
 * either a plain uniform path or an architecture artifact path, and that choice decides which
 * retriever is built: the architecture one also gets the container index, the architecture mapping
 * index and the logger. One factory reads the end commit from the query and delegates to the
 * other, which takes an explicit end commit.
 */
package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.ArchitecturePathDataRetriever;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.UniformPathDataRetriever;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Represents a test gap request for all code in a specific path.
 */
public class TgaPathRequest extends TgaRequestBase {

	/**
	 * The uniform path or the artifact path whose code should be considered in the test gap.
	 */
	private final String pathPrefix;

	/** Constructor */
	public TgaPathRequest(String pathPrefix, long baseline, CommitDescriptor endCommit,
						  CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		// The baseline, end commit, coverage options and service info are kept by the shared base.
		super(coverageSourceOptions, baseline, endCommit, serviceInfo);
		// May be either kind of path; the kind is not stored but recomputed on each check.
		this.pathPrefix = pathPrefix;
	}

	/**
	 * Returns the path which should contain the methods we want tested.
	 */
	public String getPathPrefix() {
		// The raw target string, not normalized in this class.
		return pathPrefix;
	}

	/**
	 * Returns true iff the {@link #pathPrefix} is an ArchitectureMetric path.
	 */
	public boolean isArchitecturePathRequest() {
		// The result is decided by the architecture metrics utilities from the string alone, with
		// no index lookup.
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);
	}

	/**
	 * Because this also reads the request's own state, the same request always picks the same
	 * retriever kind.
	 */
	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
													MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
													ContainerIndex containerIndex,
													MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
													ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
													ILogger logger) throws StorageException {
		// Architecture paths must be mapped through the container and architecture mapping indices
		// before methods can be found, which is why only this branch passes those indices.
		if (isArchitecturePathRequest()) {
			// The logger is handed only to this retriever.
			return new ArchitecturePathDataRetriever(pathPrefix,
					coverageSourceOptions.getPartitions(methodLastTestedIndex), methodInfoIndex, methodLastTestedIndex,
					partitionLastUpdateIndex, containerIndex, architectureMappingIndex, crossAnnotator, logger);
		}
		// A plain uniform path is treated as a prefix, so "src/a" also covers files under
		// "src/a/b".
		return new UniformPathDataRetriever(pathPrefix, coverageSourceOptions.getPartitions(methodLastTestedIndex),
				methodInfoIndex, methodLastTestedIndex, partitionLastUpdateIndex, crossAnnotator);
	}

	/** Creates a path request from an {@link HttpQuery} */
	public static TgaPathRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Resolves the end commit from the query and then shares the construction logic with the
		// explicit-commit overload.
		return createFromHttpQuery(TimeIntervalBasedServiceUtils.getEndCommit(query,
				getCommitDescriptorFactory(serviceInfo)), query, serviceInfo);
	}

	/** Creates a path request using an explicit {@link CommitDescriptor} */
	public static TgaPathRequest createFromHttpQuery(CommitDescriptor endCommit, HttpQuery query,
													 ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		// The query target becomes the path prefix unchanged, and the baseline is read from the
		// query even when the end commit is supplied.
		return new TgaPathRequest(query.getTarget(),
				TimeIntervalBasedServiceUtils.getBaselineCommit(query, getCommitDescriptorFactory(serviceInfo))
						.getTimestamp(),
				endCommit,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// For the prefix "src/a" this yields "Test gap data for paths starting with 'src/a'"; a
		// null prefix would appear as 'null'.
		return "Test gap data for paths starting with '" + pathPrefix + "'";
	}
}
