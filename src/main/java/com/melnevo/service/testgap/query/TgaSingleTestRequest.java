package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.SingleTestDataRetriever;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Test gap assessment request targeting a test identified by its path.
 */
public class TgaSingleTestRequest extends TgaRequestBase {

	/**
	 * The name of a request parameter deciding whether only data on executed
	 * methods should be returned for the test under assessment.
	 */
	public static final String SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME = "onlyExecutedMethods";

	/** Path of the test to perform TGA for. */
	private final UniformPath pathToTest;

	/** Provides mapping from test elements to methods. */
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;

	/**
	 * Whether only data on executed methods of the test should be determined.
	 */
	private final boolean showOnlyExecutedMethods;

	/**
	 * The test-to-methods index arrives already opened. createFromHttpQuery opens it at the end
	 * commit.
	 */
	public TgaSingleTestRequest(UniformPath pathToTest, long baseline, CommitDescriptor endCommit,
			TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods,
			CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		super(coverageSourceOptions, baseline, endCommit, serviceInfo);
		this.pathToTest = pathToTest;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates a {@link ITgaDataRetriever} based on a test path.
	 */
	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException {
		// Partitions are resolved from the method-last-tested index read at the end commit. The
		// issue, architecture, container and partition-update indexes are not used here.
		return new SingleTestDataRetriever(methodInfoIndex, crossAnnotator, pathToTest,
				coverageSourceOptions.getPartitions(methodLastTestedIndex), testsToMethodsMapIndex,
				showOnlyExecutedMethods);
	}

	/** Creates a new instance out of a given http query. */
	public static TgaSingleTestRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// The end commit comes from the "end" parameter and is resolved through a fresh commit
		// descriptor index.
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(
				query.getStringParameter("end"),
				getCommitDescriptorFactory(serviceInfo));
		// Only the baseline commit's timestamp is kept, not its branch. The test-to-methods index
		// is read at the end commit's branch and timestamp, matching the read access the base
		// class uses for its other indexes.
		return new TgaSingleTestRequest(query.getTargetAsUniformPath(),
				TimeIntervalBasedServiceUtils.getBaselineCommit(query, getCommitDescriptorFactory(serviceInfo))
						.getTimestamp(),
				endCommit,
				serviceInfo.getProjectStorageSystem().openProjectIndex(TestsToMethodsMapIndex.class,
						HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp())),
				query.getBooleanParameter(SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME),
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for test '" + pathToTest + "'";
	}

}
