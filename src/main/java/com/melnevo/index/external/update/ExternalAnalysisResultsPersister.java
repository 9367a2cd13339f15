package com.melnevo.index.external.update;

import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * @see {@link ExternalAnalysisResultIndex}
 */
@ASolmeRioProcessor
public class ExternalAnalysisResultsPersister extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {

	/** The prefix used in type ids used by CI that should be used as rule ids */
	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";

	/**
	 * The prefix of the partition in the {@link FindingsIndex} under which external findings are stored.
	 */
	public static final String EXTERNAL_FINDINGS_PARTITION_PREFIX = "external:";

	/** The number of elements processed in one batch */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	/**
	 * This prefix is passed with the repository log entry of each processed batch.
	 */
	private static final String REVISION_PREFIX = "EA";

	/** The external analysis upload index to read the commit data from. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store", description = "The index containing external analysis results.")
	public IStore externalAnalysisResultRawStore;

	/** The external analysis partition index. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** The content index to read file contents from. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex contentIndex;

	/** The findings index to synchronize findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** The line coverage index to synchronize the coverage info to. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex lineCoverageIndex;

	/** The probe coverage index to synchronize the coverage info to. */
	@ASolmeRioFieldParameter(parameter = "probe-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public ProbeCoverageIndex probeCoverageIndex;

	/** The temporary testwise coverage index to extract the coverage info to. */
	@ASolmeRioFieldParameter(parameter = "temp-testwise-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/** The test details index to synchronize the test details info to. */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "rw-index", description = "The index to synchronize the test details info to.")
	public TestDetailsIndex testDetailsIndex;

	/** The external dependency index to synchronize the type dependency info to. */
	@ASolmeRioFieldParameter(parameter = "external-dependencies", attribute = "rw-index")
	public ExternalDependencyIndex externalDependencyIndex;

	/**
	 * The findings schema index to read the schema for sanitizing finding
	 * attributes.
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The process artifact index to synchronize process info strings to. */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/** The process metrics index to synchronize process info metrics to. */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	/** The metrics index to write new metric values for individual artifacts to */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;

	/** The metric schema index to update with new metric schemas */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "rw-index")
	public MetricSchemaIndex metricSchemaIndex;

	/** The test execution index to synchronize found tests to. */
	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index", description = "The index containing the test executions.")
	public TestExecutionIndex testExecutionIndex;

	/** The content index to store test executions for. */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index", description = "The index containing test execution token elements.")
	public TokenElementIndex testExecutionContentIndex;

	/** The metrics index to store test execution metrics for. */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index", description = "The index containing the test execution metrics.")
	public MetricsIndex testExecutionMetricsIndex;

	/** The types index to synchronize the types of the project with. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "rw-index")
	public TypeIndex typeIndex;

	/**
	 * The external results partitions last update information index.
	 */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	private CommitTreeIndex commitTreeIndex;

	/**
	 * Set an additional {@link CommitTreeIndex} used for querying metadata for
	 * historic commits.
	 */
	@ASolmeRioParameter(name = "external-analysis-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta commitTreeDelta) {

		// The delta is checked but not kept. Only the index is used afterwards.
		this.commitTreeIndex = commitTreeIndex;
		CCSMAssert.isTrue(commitTreeDelta.size() > 0, "Expect delta to be non empty!");
	}

	/**
	 * Findings we've found for this artifact. Findings are stored in their
	 * uniform path form.
	 */
	private final PairList<String, ArrayList<IndexFinding>> newFindings = new PairList<>();

	/** A set of all files that need to have their finding deleted in this commit. */
	private final Set<String> deletedFindings = new HashSet<>();

	/** Line coverage info for this artifact */
	private final PairList<String, LineCoverageInfo> newLineCoverageInfos = new PairList<String, LineCoverageInfo>();

	/** A set of all files that need to have their line coverage deleted in this commit. */
	private final Set<String> deletedLineCoverageInfos = new HashSet<>();

	/** Probe coverage info for this artifact */
	private final PairList<String, ProbeCoverageInfo> newProbeCoverageInfos = new PairList<String, ProbeCoverageInfo>();

	/** A set of all files that need to have their probe coverage deleted in this commit. */
	private final Set<String> deletedProbeCoverageInfos = new HashSet<>();

	/**
	 * New type dependency info of the artifacts. This is the replacement for
	 * previous entries in the index.
	 */
	private final PairList<String, ExternalDependencyInfo> newDependencyInfos = new PairList<>();

	/** A set of all files that need to have their type dependency info cleared in this commit. */
	private final Set<String> deletedDependencyInfos = new HashSet<>();

	/** A list of all file that need to have their multi-file coverage info stored in this commit */
	private final PairList<String, MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos = new PairList<>();

	/** A list of all file that need to have their testDetails info stored in this commit */
	private final PairList<String, TestDetails> testDetailInfos = new PairList<>();

	/** Created process info artifacts in this commit. */
	private final PairList<String, TokenElementInfo> newProcessArtifacts = new PairList<String, TokenElementInfo>();

	/** Created process counts in this commit. */
	private final PairList<String, Double> newProcessCounts = new PairList<String, Double>();

	/** Created process execution times in this commit. */
	private final PairList<String, Double> newProcessExecutionTimes = new PairList<String, Double>();

	/** Created process assessments in this commit. */
	private final PairList<String, Assessment> newProcessAssessments = new PairList<String, Assessment>();

	/** Created test executions in this commit. */
	private final PairList<UniformPath, TestExecution> newTestExecutions = new PairList<UniformPath, TestExecution>();

	/**
	 * Metrics for partitions and values.
	 * <p>
	 * Map&lt;Partition, PairList&lt;Path, Metric&gt;&gt;
	 */
	private final Map<String, PairList<String, Serializable>> newUniformPathsWithMetricsByPartition = new HashMap<String, PairList<String, Serializable>>();

	/** the current commit info in this step */
	private ExternalAnalysisCommitInfo commit;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// only process the newest commit for any partition
		Map<String, CommitTreeRevision> latestRevisionForPartition = new HashMap<>();
		// The first loop maps each revision to its commit info and remembers, per partition, the
		// revision of the last node in list order. For nodes A(p1), B(p2), C(p1), only B and C are
		// kept and A is skipped below.
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			ExternalAnalysisCommitInfo externalCommit = getExternalUploadIndex(node).getCommitInfo();
			commitInfoByRevision.put(node.getRevision(), externalCommit);
			latestRevisionForPartition.put(externalCommit.getPartition(), node.getRevision());
		}
		Set<CommitTreeRevision> latestRevisions = new HashSet<>(latestRevisionForPartition.values());

		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();
		PairList<String, Long> partitionLastUpdates = new PairList<String, Long>();
		Set<String> coveragePartitions = new HashSet<>(externalAnalysisPartitionIndex.getCoveragePartitions());
		for (ICommitTreeNode node : commitTreeNodes) {

			// Older uploads for a partition are dropped entirely. Only the newest upload in this
			// batch is extracted, so its delta must stand on its own.
			if (!latestRevisions.contains(node.getRevision())) {
				continue;
			}

			// The current commit is held in a field because most helpers below read it directly.
			// It must be set before any of them runs.
			commit = commitInfoByRevision.get(node.getRevision());
			// The timestamps collected here are written only after the loop. So
			// determineAdditionalChangedPaths still sees the previous update time of the
			// partition, not this one.
			partitionLastUpdates.add(commit.getPartition(), commit.getTimestamp());

			KeyDelta delta = commit.getFileDelta();
			// The additional paths are code files changed on the branch since the last upload of
			// this coverage partition. They are re-extracted so their coverage is refreshed even
			// if the upload delta does not name them.
			Set<String> additionalChangedPaths = determineAdditionalChangedPaths(coveragePartitions);

			allAddedOrEditedPaths.addAll(additionalChangedPaths);
			allAddedOrEditedPaths.addAll(delta.getAddedOrChangedKeysAsStrings());
			allDeletedPaths.addAll(delta.getDeletedKeysAsStrings());

			// The order matters. hasCoverage in the next line reads the buffers filled here, so
			// extraction must come first. Storing, deleting and clearing then follow, so the next
			// partition starts with empty buffers.
			storeOrExtractAddedOrChangedResults(node, additionalChangedPaths);
			externalAnalysisPartitionIndex.addPartition(commit.getPartition(), commit.getCommit(), hasCoverage());

			storeBufferedExtractedResults();
			// Deletions run after the stores of the same node. A path only lands in a deletion set
			// when it got no new data of that kind, so the two steps do not overlap.
			deleteRemovedEntries();
			// The buffers are instance fields reused for every node. Without clearing, results of
			// one partition would be written into the next one.
			clearResultBuffers();
		}
		// This is written once for all partitions, after every node has used the old values.
		partitionLastUpdateIndex.setValues(partitionLastUpdates);
		// A single log entry covers all partitions processed in this call. Its message and user
		// come from the last processed commit.
		writeRepositoryLogEntry(allAddedOrEditedPaths, allDeletedPaths);
	}

	/**
	 * For coverage partitions, returns all code files that were modified and not deleted since the last update of
	 * the current partition on the commit's branch.
	 */
	private Set<String> determineAdditionalChangedPaths(Set<String> coveragePartitions) throws StorageException {
		// Non-coverage partitions never get additional paths.
		if (!coveragePartitions.contains(commit.getPartition())) {
			return Collections.emptySet();
		}

		Long lastUpdate = partitionLastUpdateIndex.getValue(commit.getPartition());
		// A null value means this is the first upload for the partition, so there is no baseline
		// to diff against.
		if (lastUpdate == null) {
			return Collections.emptySet();
		}

		Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex
				.getLatestCommitForBranch(commit.getCommit().getBranchName());
		if (!latestCommitOnBranch.isPresent()) {
			return Collections.emptySet();
		}

		// This walks first-parent history from the branch head back to the last update of the
		// partition.
		List<CommitDescriptor> commits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
				latestCommitOnBranch.get(),
				lastUpdate);
		List<RepositoryLogEntry> logEntries = logIndex.getEntries(commits);
		// Null log entries and non-code commits are dropped. Only code commits contribute file
		// paths.
		List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(logEntries,
				logEntry -> logEntry != null && ECommitType.CODE_COMMIT.repositoryLogEntryTest.test(logEntry),
				CommitAssociatedObjectBase::getCommit);

		List<RepositoryLogFileEntry> entries = logFileIndex.getEntriesByCommits(codeCommits);
		Map<String, Boolean> pathToDeleted = new HashMap<>();
		// Entries are sorted by timestamp so that the newest state of each path wins. A file added
		// and later deleted ends as true and is excluded.
		for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp))) {
			pathToDeleted.put(entry.getUniformPath(), entry.isDeleted());
		}

		Set<String> addititionalChangedPaths = new HashSet<>();
		for (Map.Entry<String, Boolean> entry : pathToDeleted.entrySet()) {
			if (!entry.getValue()) {
				addititionalChangedPaths.add(entry.getKey());
			}
		}
		return addititionalChangedPaths;
	}

	/**
	 * This returns true when line or multi-file range coverage was buffered for the current node.
	 * It is only meaningful after extraction and before clearResultBuffers.
	 */
	private boolean hasCoverage() {
		return !newLineCoverageInfos.isEmpty() || !multiFileRangeCoverageInfos.isEmpty();
	}

	/** Writes the new logfile entry and repository log entry for the current commit. */
	private void writeRepositoryLogEntry(Set<String> addedOrEditedPaths, Set<String> deletedPaths)
			throws StorageException {

		// The counts are sizes of the union sets over all processed partitions, so a path changed
		// in two partitions counts once.
		writeRepositoryLogEntry(currentCommit, REVISION_PREFIX, commit.getMessage(), commit.getUsername(), 0,
				addedOrEditedPaths.size(), deletedPaths.size());

		writeRepositoryLogFileEntries(currentCommit, new ArrayList<>(addedOrEditedPaths),
				new ArrayList<>(deletedPaths));
	}

	private void storeOrExtractAddedOrChangedResults(ICommitTreeNode node, Set<String> addititionalChangedPaths)
			throws StorageException {
		// The union removes duplicates between the delta and the additional paths. analysisValues
		// is later read with the same index as addedFiles, so both lists must stay aligned.
		List<String> addedFiles = new ArrayList<>(
				CollectionUtils.unionSet(
						commit.getFileDelta().getAddedOrChangedKeysAsStrings(), addititionalChangedPaths));

		List<ExternalAnalysisResults> analysisValues = getExternalUploadIndex(node).getAnalysisResults(
				commit.getPartition(), addedFiles);
		// Files are processed in chunks of 200 to bound the content reads. For 450 files the
		// chunks are [0,200), [200,400) and [400,450).
		for (int startIndex = 0; startIndex < addedFiles.size(); startIndex += ELEMENT_CHUNK_SIZE) {
			int endIndex = Math.min(addedFiles.size(), startIndex + ELEMENT_CHUNK_SIZE);

			// Within each chunk, metric schema changes are stored before extraction, so the new
			// metric partitions exist before buffered values are written.
			storeUnbufferedResults(startIndex, endIndex, addedFiles, analysisValues);
			extractBufferedResults(startIndex, endIndex, addedFiles, analysisValues);
		}
	}

	/**
	 * Store the unbuffered results for the current addedFiles list chunk.
	 */
	private void storeUnbufferedResults(int startIndex, int endIndex, List<String> addedFiles,
			List<ExternalAnalysisResults> analysisValuesByFile) throws StorageException {
		for (int i = startIndex; i < endIndex; i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisValuesByFile.get(i);

			if (isAnalysisResultMissing(uniformPath, analysisValues)) {
				continue;
			}

			for (ExternalAnalysisResultMetricSchemaChange entry : analysisValues
					.getByType(ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
		}
	}

	/** Extracts from the artifact content and buffers the results for the given file uniform paths. */
	private void extractBufferedResults(int startIndex, int endIndex, List<String> addedFiles,
			List<ExternalAnalysisResults> analysisValuesByFile) throws StorageException {
		// The returned elements are indexed relative to startIndex, which is why the lookup below
		// uses i - startIndex.
		List<TokenElementInfo> elements = contentIndex.getValues(addedFiles.subList(startIndex, endIndex));
		for (int i = startIndex; i < endIndex; i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisValuesByFile.get(i);

			if (isAnalysisResultMissing(uniformPath, analysisValues)) {
				continue;
			}

			for (ExternalAnalysisResultProcessStepInfo analysisResult : analysisValues
					.getByType(ExternalAnalysisResultProcessStepInfo.class)) {
				extractProcessAnalysisResult(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultMetrics analysisResult : analysisValues.getByType(ExternalAnalysisResultMetrics.class)) {
				// here, metrics are only taken from architecture artifacts
				if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
					extractMetrics(uniformPath, analysisResult.getData());
				}
			}

			for (ExternalAnalysisResultTestExecution analysisResult : analysisValues
					.getByType(ExternalAnalysisResultTestExecution.class)) {
				extractTestExecution(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultTestDetails analysisResult : analysisValues
					.getByType(ExternalAnalysisResultTestDetails.class)) {
				extractTestDetails(uniformPath, analysisResult);
			}

			for (ExternalAnalysisResultMultiFileRangeCoverage analysisResult : analysisValues
					.getByType(ExternalAnalysisResultMultiFileRangeCoverage.class)) {
				extractTestwiseCoverage(uniformPath, analysisResult);
			}

			// Findings, coverage and dependency data are handled only for code paths, and only
			// when file content exists. Without content, findings cannot be filtered against the
			// text.
			if (isCodePath(uniformPath)) {
				TokenElementInfo element = elements.get(i - startIndex);
				if (element == null) {
					getLogger().warn("Missing file content for " + uniformPath);
				} else {
					extractFileAnalysisResult(uniformPath, element, analysisValues);
				}
			}
		}
	}

	/** Returns true if the given analysis result is not present in the external upload. */
	private boolean isAnalysisResultMissing(String uniformPath, ExternalAnalysisResults analysisValues) {
		// A null result and an empty result are treated alike: the path is logged and skipped.
		if (analysisValues == null || analysisValues.isEmpty()) {
			getLogger().warn("Missing value for file " + uniformPath);
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the artifact with the given path is a regular code file. The extraction process has
	 * different semantics if this is not the case (e.g., for process artifacts)
	 */
	private static boolean isCodePath(String uniformPath) {
		// Exclude non-file artifacts
		return !ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				&& !ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)
				&& !TestArtifactUtils.isTestExecutionArtifact(uniformPath);
	}

	/** Extracts the given test execution and stores it in a buffer. */
	private void extractTestExecution(String uniformPath, ExternalAnalysisResultTestExecution analysisResult) {
		newTestExecutions.add(UniformPathCompatibilityUtil.convert(uniformPath), analysisResult.getData());
	}

	/** Creates the metric schema changes present in the new commit. */
	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {
		// Sources and schema are read once, changed in the loop, and written back at the end.
		// Because added sources join the same list, a metric id repeated within one change is
		// added only once.
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);

		List<String> allFiles = contentIndex.getAllKeys();

		for (MetricSchemaChangeEntry entry : analysisResult.getData()) {
			// The metric name has to be unique so we separately handle duplicates
			if (sources.stream().anyMatch(
					source -> source instanceof IndexMetricSource
							&& ((IndexMetricSource) source).getMetricPartition().equals(entry.getMetricId()))) {
				getLogger().warn("The metric " + entry.getMetricId() + " is already present in the project. Skipping.");
				continue;
			}

			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			sources.add(newMetricSource);
			schema.addEntry(entry.getMetricDirectoryEntry());

			// Initialize to default value
			PairList<String, Serializable> newValues = new PairList<>();
			// Every key already in the content index gets the default value, so the new metric has
			// a value for every existing file.
			Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}
			metricsIndex.setValues(newValues, newMetricSource.getMetricPartition());
		}

		metricSchemaIndex.setSchema(schema);
		metricSchemaIndex.setMetricSources(sources);
	}

	/** Extracts the given process info and stores it in a buffer. */
	private void extractProcessAnalysisResult(String uniformPath,
			ExternalAnalysisResultProcessStepInfo analysisResult) {
		ExternalProcessStepInfo processInfo = analysisResult.getData();
		if (processInfo == null) {
			getLogger().warn("Missing process info for " + uniformPath);
			return;
		}

		String description = processInfo.getDescription();
		// A null description is stored as empty text, so a token element is still created.
		if (description == null) {
			description = "";
		} else {
			description = StringUtils.replaceLineBreaks(description, "\n");
		}

		newProcessArtifacts.add(uniformPath, TokenElementInfo
				.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT, description));

		newProcessCounts.add(uniformPath, (double) processInfo.getCountOrDefault());
		newProcessExecutionTimes.add(uniformPath, processInfo.getTime());

		Assessment assessment = processInfo.getAssessment();
		// A null assessment becomes an empty Assessment, so all three process metric partitions
		// get an entry for each path.
		if (assessment == null) {
			assessment = new Assessment();
		}
		newProcessAssessments.add(uniformPath, assessment);
	}

	/**
	 * Extracts the given test-wise coverage and stores it in a buffer.
	 */
	private void extractTestwiseCoverage(String uniformPath,
			ExternalAnalysisResultMultiFileRangeCoverage analysisResult) {
		multiFileRangeCoverageInfos.add(uniformPath, fixCoverage(analysisResult.getData()));
	}

	/**
	 * Extracts the given testDetails and stores it in a buffer.
	 */
	private void extractTestDetails(String uniformPath,
			ExternalAnalysisResultTestDetails analysisResult) {
		testDetailInfos.add(uniformPath, analysisResult.getData());
	}

	/**
	 * Extracts the given metrics and stores them in a buffer.
	 */
	private void extractMetrics(String uniformPath,
			PairList<String, Serializable> metricsByPartition) {
		// Each pair maps a metric partition to one value. Values are grouped by partition so there
		// is one index write per partition.
		for (int i = 0; i < metricsByPartition.size(); i++) {
			String partition = metricsByPartition.getFirst(i);
			PairList<String, Serializable> partitionEntries = newUniformPathsWithMetricsByPartition.get(partition);
			if (partitionEntries == null) {
				partitionEntries = new PairList<>();
				newUniformPathsWithMetricsByPartition.put(partition, partitionEntries);
			}
			partitionEntries.add(uniformPath, metricsByPartition.getSecond(i));
		}
	}

	/** Extracts the given analysis results and stores them in a buffer. */
	private void extractFileAnalysisResult(String uniformPath, TokenElementInfo element,
			ExternalAnalysisResults analysisValues) {
		List<ExternalAnalysisResultFindings> findingsResults = analysisValues
				.getByType(ExternalAnalysisResultFindings.class);

		List<IndexFinding> filteredFindings = findingsResults.stream()
				.map(ExternalAnalysisResultFindings::getData)
				.map(findings -> FindingsDeletionFilterUtils.filterFindings(findings, element.getFilterDeletions(),
						element.getText().length()))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		// When no findings remain after filtering, the path is marked for removal instead, so
		// findings from an earlier upload do not linger.
		if (filteredFindings.isEmpty()) {
			deletedFindings.add(uniformPath);
		} else {
			newFindings.add(uniformPath, fixFinding(uniformPath, new ArrayList<>(filteredFindings)));
		}

		List<ExternalAnalysisResultLineCoverage> lineCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultLineCoverage.class);
		// If the upload carries no line coverage for this file, existing line coverage is removed.
		// Probe and dependency data follow the same rule below.
		if (lineCoverageResults.isEmpty()) {
			deletedLineCoverageInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultLineCoverage lineCoverageResult : lineCoverageResults) {
			newLineCoverageInfos.add(uniformPath, fixCoverage(lineCoverageResult.getData()));
		}

		List<ExternalAnalysisResultProbeCoverage> probeCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultProbeCoverage.class);
		if (probeCoverageResults.isEmpty()) {
			deletedProbeCoverageInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultProbeCoverage probeCoverageResult : probeCoverageResults) {
			newProbeCoverageInfos.add(uniformPath, probeCoverageResult.getData());
		}

		List<ExternalAnalysisResultDependencyInfo> dependencyInfoResults = analysisValues
				.getByType(ExternalAnalysisResultDependencyInfo.class);
		if (dependencyInfoResults.isEmpty()) {
			deletedDependencyInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultDependencyInfo dependencyInfoResult : dependencyInfoResults) {
			newDependencyInfos.add(uniformPath, dependencyInfoResult.getData());
		}

		List<ExternalAnalysisResultMetrics> metricsResults = analysisValues.getByType(ExternalAnalysisResultMetrics.class);
		for (ExternalAnalysisResultMetrics metricsResult : metricsResults) {
			extractMetrics(uniformPath, metricsResult.getData());
		}
	}

	/**
	 * Sanitizes the given {@code findings} parsed from an external analysis result, cleans up its path
	 */
	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings) {
		for (IndexFinding finding : findings) {

			// Only the path is replaced. All other location data is kept by fixFindingLocation.
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				// The location does not point to the uploaded file, so we use the
				// uniform path of the uploaded file instead.
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// Findings get the upload timestamp, not their own time of analysis.
			finding.setAnalysisTimestamp(commit.getTimestamp());
			addCodeInspectorRuleId(finding);
		}
		return findings;
	}

	private LineCoverageInfo fixCoverage(LineCoverageInfo coverageInfo) {
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	private MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo) {
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/**
	 * Adds a rule ID derived from the type id to Code Inspector findings that do not have one yet.
	 */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// only Code Inspector findings are handled here
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}

		// An existing Rule ID is kept and never overwritten.
		if (finding.getProperties().containsKey("Rule ID")) {
			// no fix required, since the rule id is already set
			return;
		}

		// For example, type id "Code Inspector/X" yields rule id "X".
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		// Offsets and lines are copied raw. Only the uniform path changes. Unknown location types
		// fall back to a plain ElementLocation and lose extra detail.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			return new TextRegionLocation(location.getLocation(), adjustedUniformPath,
					textRegionLocation.getRawStartOffset(), textRegionLocation.getRawEndOffset(),
					textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(),
					adjustedUniformPath);
		}
		return new ElementLocation(location.getLocation(), adjustedUniformPath);
	}

	/** Updates the index with the extracted data. */
	private void storeBufferedExtractedResults() throws SolmeRioException {
		String partition = commit.getPartition();

		// Every added or changed key gets an EDIT history entry, including non-code artifacts.
		// Process and test artifacts may get an extra ADD or EDIT entry later.
		generateAndStoreElementHistoryEntries(commit);

		if (!newFindings.isEmpty()) {
			// Findings live in their own partition, for example "external:" plus "p1" gives
			// "external:p1".
			String findingsPartition = EXTERNAL_FINDINGS_PARTITION_PREFIX + partition;
			findingsIndex.setFindings(findingsPartition, newFindings, findingsSchemaIndex.getFindingsSchema());
		}

		if (!newLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(partition, newLineCoverageInfos);
		}

		if (!newProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(partition, newProbeCoverageInfos);
		}

		if (!multiFileRangeCoverageInfos.isEmpty()) {
			temporaryTestwiseCoverageIndex.setCoverageInfos(commit.getCommit(), partition, multiFileRangeCoverageInfos);
		}

		if (!testDetailInfos.isEmpty()) {
			testDetailsIndex.setTestDetails(partition, commit.getCommit(), testDetailInfos);
		}

		// Metrics are written per partition. An empty map writes nothing.
		for (Map.Entry<String, PairList<String, Serializable>> metricAndPartitionEntry : newUniformPathsWithMetricsByPartition
				.entrySet()) {
			metricsIndex.setValues(metricAndPartitionEntry.getValue(), metricAndPartitionEntry.getKey());
		}

		if (!newProcessArtifacts.isEmpty()) {
			calculateAndStoreAddedOrChangedHistory(commit, newProcessArtifacts, processArtifactIndex);
		}

		if (!newProcessCounts.isEmpty()) {
			processMetricsIndex.setValues(newProcessCounts, "count");
		}

		if (!newProcessExecutionTimes.isEmpty()) {
			processMetricsIndex.setValues(newProcessExecutionTimes, "time");
		}

		if (!newProcessAssessments.isEmpty()) {
			processMetricsIndex.setValues(newProcessAssessments, "assessment");
		}

		if (!newTestExecutions.isEmpty()) {
			calculateAndStoreNewTestExecutions(partition);
		}

		if (!newDependencyInfos.isEmpty()) {
			externalDependencyIndex.setDependencyInfos(partition, newDependencyInfos);
		}
	}

	private void calculateAndStoreNewTestExecutions(String partition)
			throws StorageException, SolmeRioException {
		// Save the new test executions as separate entries to the test execution
		// specific index
		List<UniformPath> testUniformPaths = CollectionUtils
				.map(newTestExecutions.extractSecondList(), TestExecution::toUniformPath);
		List<TestExecutionWithPartition> previousTestExecutions = testExecutionIndex.getTestsForUniformPaths(partition,
				testUniformPaths);

		PairList<UniformPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();

		for (int i = 0; i < testUniformPaths.size(); i++) {
			// The earlier execution in this partition, if any, becomes the predecessor.
			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(
					newTestExecutions.getSecond(i), partition, currentCommit,
					TestExecutionWithPartition.predecessorCommitsOf(previousTestExecutions.get(i), currentCommit));

			testExecutionsWithPartition.add(newTestExecutions.getFirst(i),
					executionWithPartition);
		}

		testExecutionIndex.setTestsForUniformPaths(testExecutionsWithPartition);

		// Save the new test executions as token elements to the token element
		// index
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
				testExecutionMetricsIndex)
						.calculateAndStoreTestExecutionMetrics(currentCommit, testExecutionsWithPartition);

		calculateAndStoreAddedOrChangedHistory(commit,
				UniformPathCompatibilityUtil.convertPairList(testExecutionTokenElementInfos),
				testExecutionContentIndex);
	}

	/** Fills the {@link ElementHistoryIndex} with changed and added artifacts. */
	private void generateAndStoreElementHistoryEntries(ExternalAnalysisCommitInfo commit) throws SolmeRioException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<String, ElementHistoryEntry>();
		for (String string : commit.getFileDelta().getAddedOrChangedKeysAsStrings()) {
			historyEntries.add(string, new ElementHistoryEntry(ERepositoryChangeType.EDIT, commit.getCommit()));
		}
		elementHistoryIndex.setValues(historyEntries);
	}

	/** Set the history and data for added and or changed elements */
	private void calculateAndStoreAddedOrChangedHistory(ExternalAnalysisCommitInfo commit,
			PairList<String, TokenElementInfo> elements, TokenElementIndex elementIndex)
			throws SolmeRioException {
		// existingEntries is aligned with elements by index. A null entry means the element is
		// new.
		List<TokenElementInfo> existingEntries = elementIndex.getValues(elements.extractFirstList());

		PairList<String, ElementHistoryEntry> historyEntries = new PairList<String, ElementHistoryEntry>();
		PairList<String, TokenElementInfo> changedOrNewElements = new PairList<String, TokenElementInfo>();

		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo existingEntry = existingEntries.get(i);
			String uniformPath = elements.getFirst(i);
			if (existingEntry != null) {
				// An element whose text is unchanged is neither rewritten nor given a history
				// entry.
				if (!existingEntry.getText().equals(elements.getSecond(i).getText())) {
					changedOrNewElements.add(uniformPath, elements.getSecond(i));
					historyEntries.add(uniformPath,
							new ElementHistoryEntry(ERepositoryChangeType.EDIT, commit.getCommit()));
				}
			} else {
				historyEntries.add(uniformPath,
						new ElementHistoryEntry(ERepositoryChangeType.ADD, commit.getCommit()));
				changedOrNewElements.add(uniformPath, elements.getSecond(i));

			}
		}
		elementHistoryIndex.setValues(historyEntries);
		elementIndex.setValues(changedOrNewElements);
	}

	/**
	 * Remove all entries that are no longer present.
	 */
	private void deleteRemovedEntries() throws SolmeRioException {
		List<String> deletedProcessInfos = new ArrayList<String>();
		List<String> deletedTestArtifacts = new ArrayList<String>();
		// A path is classified once. Process artifacts are checked first, then test artifacts;
		// everything else is treated as a file.
		for (String deleted : commit.getFileDelta().getDeletedKeysAsStrings()) {
			if (ExternalProcessStepInfo.isProcessArtifactPath(deleted)) {
				deletedProcessInfos.add(deleted);
			}
			else if (TestArtifactUtils.isTestExecutionArtifact(deleted)) {
				deletedTestArtifacts.add(deleted);
			}
			else {
				deletedFindings.add(deleted);
				deletedLineCoverageInfos.add(deleted);
				deletedProbeCoverageInfos.add(deleted);
				deletedDependencyInfos.add(deleted);
			}
		}
		if (!deletedFindings.isEmpty()) {
			String findingsPartition = EXTERNAL_FINDINGS_PARTITION_PREFIX + commit.getPartition();
			findingsIndex.removeFindings(findingsPartition, new ArrayList<>(deletedFindings));
		}

		if (!deletedDependencyInfos.isEmpty()) {
			externalDependencyIndex.removeDependencyInfos(commit.getPartition(), deletedDependencyInfos);
		}

		if (!deletedProcessInfos.isEmpty()) {
			deleteRemovedProcessInfos(commit, deletedProcessInfos);
		}

		if (!deletedTestArtifacts.isEmpty()) {
			deleteRemovedTests(deletedTestArtifacts);
		}

		removeDeletedCoverageInfos(commit);

	}

	private void removeDeletedCoverageInfos(ExternalAnalysisCommitInfo commit) throws StorageException {
		if (!deletedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedLineCoverageInfos));
		}

		if (!deletedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedProbeCoverageInfos));
		}
	}

	private void deleteRemovedProcessInfos(ExternalAnalysisCommitInfo commit,
			List<String> deletedProcessInfos) throws SolmeRioException {
		processArtifactIndex.removeValues(deletedProcessInfos);
		// These partition names must match the ones written in storeBufferedExtractedResults.
		processMetricsIndex.removeEntries(deletedProcessInfos, new String[] { "count", "time", "assessment" });

		for (String uniformPath : deletedProcessInfos) {
			elementHistoryIndex.setValue(uniformPath,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit.getCommit()));
		}
	}

	private void deleteRemovedTests(List<String> deletedTests) throws SolmeRioException {
		String partition = commit.getPartition();
		testExecutionIndex.removeTests(partition, deletedTests);
		// Test execution metrics are partitioned by the external partition name.
		testExecutionMetricsIndex.removeEntries(deletedTests,
				new String[] { partition });
		testExecutionContentIndex.removeValues(deletedTests);
		testDetailsIndex.removeTests(partition, deletedTests);

		for (String uniformPath : deletedTests) {
			elementHistoryIndex.setValue(uniformPath,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE, commit.getCommit()));
		}
	}

	/**
	 * Clear all entries that are no longer needed after completing processing a tree node.
	 */
	private void clearResultBuffers() {
		newFindings.clear();
		deletedFindings.clear();

		newLineCoverageInfos.clear();
		deletedLineCoverageInfos.clear();

		newProbeCoverageInfos.clear();
		deletedProbeCoverageInfos.clear();

		multiFileRangeCoverageInfos.clear();
		testDetailInfos.clear();

		newDependencyInfos.clear();
		deletedDependencyInfos.clear();

		newProcessArtifacts.clear();
		newProcessCounts.clear();
		newProcessExecutionTimes.clear();
		newProcessAssessments.clear();

		newTestExecutions.clear();

		newUniformPathsWithMetricsByPartition.clear();
	}


	@Override
	protected IStore getExternalUploadRawStore() {
		return externalAnalysisResultRawStore;
	}

	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new ExternalAnalysisResultIndex(store);
	}

	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex(node);
	}
}
