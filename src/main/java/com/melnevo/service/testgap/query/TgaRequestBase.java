package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.TgaServiceUtils;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAbapBwAggregator;
import com.melnevo.service.testgap.assessment.TgaAssessor;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Central API to retrieve {@link AssessedTgaData} and base
 * {@link UnassessedTestGapData}.
 * <p>
 * In order to assess test gap data create a request using the classes
 * extending this class. Committed code assessment is performed based on the
 * given {@link CoverageSourceOptions}
 *
 */
public abstract class TgaRequestBase implements ITgaRequest {

	/**
	 * One shared aggregator serves every request. fetchUnassessedData always passes the retrieved
	 * data through it before returning.
	 */
	private static final TgaAbapBwAggregator BW_AGGREGATOR = new TgaAbapBwAggregator();

	/** Service info. */
	private final ISolmeRioServiceInfo serviceInfo;

	/** Coverage data sources to use for assessment. */
	protected final CoverageSourceOptions coverageSourceOptions;

	/** The baseline commit timestamp to use for assessment. */
	protected final long baseline;

	/** The end commit to use for assessment. */
	protected final CommitDescriptor endCommit;

	/** Constructor. */
	public TgaRequestBase(CoverageSourceOptions coverageSourceOptions, long baseLine, CommitDescriptor endCommit,
			ISolmeRioServiceInfo serviceInfo) {
		// Nothing is checked here. The options, end commit and service info are dereferenced
		// later, so a null only fails when data is fetched or toString is called.
		this.coverageSourceOptions = coverageSourceOptions;
		this.baseline = baseLine;
		this.endCommit = endCommit;
		this.serviceInfo = serviceInfo;
	}

	@Override
	public long getBaselineTimestamp() {
		return baseline;
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	@Override
	public TgaAssessor createAssessor() {
		// A new assessor is built on each call. It takes the baseline and the two coverage flags
		// straight from this request.
		return new TgaAssessor(getBaselineTimestamp(), coverageSourceOptions.isExecutionOnly(),
				coverageSourceOptions.isChurn());
	}

	/**
	 * Creates the data retriever for the fetched indexes, depending on the
	 * request type.
	 */
	protected abstract ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException;

	@Override
	public UnassessedTestGapData fetchUnassessedData() throws StorageException, ServiceException {
		ITgaDataRetriever retriever = createDataRetriever();

		// Raw retriever output never leaves this class. Callers, including fetchAndAssessData,
		// only see the BW-aggregated result.
		UnassessedTestGapData unaggregatedData = retriever.fetchData();

		return BW_AGGREGATOR.aggregateBwObjects(unaggregatedData);
	}

	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException, ServiceException {
		// Assessment runs on data that has already been aggregated, never on the raw retriever
		// output.
		return createAssessor().assess(fetchUnassessedData());
	}

	/**
	 * Creates the {@link ITgaDataRetriever} that is used to collect the data.
	 * This method creates all indexes and the {@link CrossAnnotator} to
	 * instantiate the corresponding {@link ITgaDataRetriever} subclass defined
	 * in {@link #createDataRetriever(MethodInfoIndex, MethodLastTestedIndex, MethodIssueIndex, ContainerIndex, MetricsToArchitectureMetricsMappingIndex, ExternalResultsPartitionLastUpdateIndex, CrossAnnotator, ILogger)}.
	 */
	private ITgaDataRetriever createDataRetriever() throws StorageException, ServiceException {
		// Every project index below is opened with this one read access. That pins them all to the
		// branch and timestamp of getIndexAccessCommit(), so they describe the same point in
		// history.
		HistoryAccessOption readAccess = createReadAccess();
		MethodInfoIndex methodInfoIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodInfoIndex.class, readAccess);
		MethodLastTestedIndex methodLastTestedIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, readAccess);
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, readAccess);
		MethodIssueIndex methodIssueIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(MethodIssueIndex.class,
				readAccess);

		// Unlike the other indexes, the container index is opened with the extra "dir" argument.
		ContainerIndex containerIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(ContainerIndex.class,
				"dir", readAccess);

		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, readAccess);
		// The cross annotator is built from indexes of other projects and does not reuse the read
		// access above.
		CrossAnnotator crossAnnotator = createCrossAnnotator();

		return createDataRetriever(methodInfoIndex, methodLastTestedIndex, methodIssueIndex, containerIndex,
				architectureMappingIndex, partitionLastUpdateIndex, crossAnnotator, serviceInfo.getLogger());
	}

	private HistoryAccessOption createReadAccess() {
		CommitDescriptor commit = getIndexAccessCommit();
		// Only the end commit's branch and timestamp are used. A subclass overriding
		// getIndexAccessCommit shifts every index read in this class.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Creates the cross annotator from this request. */
	private CrossAnnotator createCrossAnnotator() throws StorageException, ServiceException {
		// This global index is opened with a null access option, so it is not pinned to the end
		// commit.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		Collection<String> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
		// Only the second list of the returned pair, the executed-method indexes, is kept.
		List<ExecutedMethodIndex> crossAnnotationIndexes = TgaServiceUtils.getCrossAnnotationIndexes(
				crossAnnotationProjects, ExecutedMethodIndex.class, serviceInfo).extractSecondList();

		return createCrossAnnotator(crossAnnotationIndexes, serviceInfo.getProjectStorageSystem());
	}

	/**
	 * Create a cross annotator for the given kind of request. Overridden in a
	 * suitable way.
	 */
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		// This is the default for requests that are not about a single issue. Issue requests
		// override it to pass their last commit time.
		return CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, projectStorageSystem);
	}

	@Override
	public boolean isExecutionOnly() {
		return coverageSourceOptions.isExecutionOnly();
	}

	@Override
	public boolean isChurn() {
		return coverageSourceOptions.isChurn();
	}

	@Override
	public List<String> getPartitions() throws StorageException {
		// This opens its own index with the same read access as createDataRetriever. The
		// partitions it reports therefore match what the retriever uses.
		MethodLastTestedIndex methodLastTestedIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, createReadAccess());
		return coverageSourceOptions.getPartitions(methodLastTestedIndex);
	}

	@Override
	public Collection<String> getCrossAnnotationProjects() throws StorageException {
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		return coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
	}

	/** Creates a factory for {@link CommitDescriptorIndex} objects */
	protected static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(
			ISolmeRioServiceInfo serviceInfo) {
		// Each create() call opens the commit descriptor index again, with a null access option.
		return () -> serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Retrieve the default branch name. */
	protected static String getDefaultBranchName(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		return getCommitDescriptorFactory(serviceInfo).create().getDefaultBranchName();
	}

	/** Returns some prefix describing the request linked to this instance. */
	protected abstract String getTgaRequestPrefix();

	/**
	 * Provides a default implementation based on
	 * {@link #getTgaRequestPrefix()}.
	 */
	@Override
	public String toString() {
		// The baseline is shown as a UI-formatted date. The coverage options follow on a new line.
		return getTgaRequestPrefix() + " between " + DateUtils.getUiFormattedDateString(baseline) + " and "
				+ endCommitToString() + " on branch '" + endCommit.getBranchName() + "'.\n"
				+ coverageSourceOptions.toString();
	}

	private String endCommitToString() {
		// A head end commit is shown as "now" instead of its timestamp.
		if (endCommit.isHeadCommit()) {
			return "now";
		}

		return DateUtils.getUiFormattedDateString(endCommit.getTimestamp());
	}
}
