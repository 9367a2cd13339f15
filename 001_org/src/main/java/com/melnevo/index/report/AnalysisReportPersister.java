package com.melnevo.index.report;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Persists external data given
 * in
 * an {@link ExternalAnalysisImportInfos} object. This can be one of {@link ExternalAnalysisImportInfoFindings},
 * {@link ExternalAnalysisImportInfoLineCoverage}, {@link ExternalAnalysisImportInfoIssues},
 * {@link ExternalAnalysisImportInfoTestExecution}, and {@link ExternalAnalysisImportInfoProcessStepInfo}.
 * <p>
 * Every code element file that is updated is deleted for its partition. Files that are only deleted,
 * are deleted for all partitions.
 */
@ASolmeRioProcessor
public class AnalysisReportPersister extends SolmeRioProcessorBase {

	/** Default partition. */
	public static final String DEFAULT_PARTITION = AnalysisReportPersister.class.getSimpleName();

	/** The external result data index. */
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/** The delta for the parsed data index. */
	private KeyDelta reportResultByCodePathDelta;

	/** The commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The coverage index. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex coverageIndex;

	/** The issue index. */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index")
	public IssueIndex issueIndex;

	/** The issue history index. */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index")
	public IssueHistoryIndex issueHistoryIndex;

	/** The process artifact index. */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/** The process metrics index. */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	/** The index storing when each partition was last updated. */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** The index with all partitions used in external analyses. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex partitionIndex;

	/** The test execution index. */
	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index", description = "The index containing the test executions.")
	public TestExecutionIndex testExecutionIndex;

	/** The token element index containing the test execution token elements. */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index", description = "The index containing test execution token elements.")
	public TokenElementIndex testExecutionContentIndex;

	/** The metrics index containing the test execution metrics. */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index", description = "The index containing the test execution metrics.")
	public MetricsIndex testExecutionMetricsIndex;

	/** Report status index. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/** The given parsed external data index and its delta to the old index. */
	@ASolmeRioParameter(name = "parsed-report-by-path", minOccurrences = 1, maxOccurrences = 1)
	public void setReportResultByCodePathIndex(
			@ASolmeRioAttribute(name = "r-index") ReportResultByCodePathIndex index,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		reportResultByCodePathIndex = index;
		reportResultByCodePathDelta = delta;
	}

	/**
	 * Result types seen during this run. Handlers fill it as they meet data and reportStatus
	 * copies it into the stored status, so it must be filled before reportStatus is called.
	 */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> changedCodePaths = new ArrayList<>();
		List<String> changedProcessPaths = new ArrayList<>();
		List<String> changedTestExecutionPaths = new ArrayList<>();
		splitPaths(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(), changedCodePaths,
				changedProcessPaths, changedTestExecutionPaths);

		try {
			Map<String, Boolean> coveragePartitions = handleChangedCode(changedCodePaths);
			Set<String> partitions = new HashSet<>();
			partitions.addAll(handleChangedProcessArtifacts(changedProcessPaths));
			partitions.addAll(handleChangedTestExecutions(changedTestExecutionPaths));
			// Partitions that carry code data are dropped here so they are registered only once,
			// in the loop below, with their coverage flag instead of a plain false.
			partitions.removeAll(coveragePartitions.keySet());

			// All deletions are handled independent from their partition.
			handleDeletions();
			for (String partition : partitions) {
				partitionIndex.addPartition(partition, commit, false);
				partitionLastUpdateIndex.setValue(partition, commit.getTimestamp());
			}
			for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
				partitionIndex.addPartition(partition.getKey(), commit, partition.getValue());
				partitionLastUpdateIndex.setValue(partition.getKey(), commit.getTimestamp());
			}
			handleChangedIssues();
			// A null error marks the PROCESSED step as successful; the same method records a
			// failed step in the catch block below.
			reportStatus(null);
		} catch (Throwable t) {
			reportStatus(t);
			throw t;
		}
		return null;
	}

	/** Report status of the fully executed import action. */
	private void reportStatus(Throwable error) throws StorageException {
		// The status object for this commit has to exist before this processor runs; if it is
		// missing, the step is only logged and no status is written.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			getLogger().error("Status object missing but should have been created before!");
			return;
		}
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error == null);
		if (error != null) {
			// Only the message of the throwable is stored; a null message yields "Fatal: null".
			step.addMessage("Fatal: " + error.getMessage());
		}
		status.addProcessingStep(step);
		types.forEach(status::addType);
		statusIndex.updateStatus(status);
	}

	/** Updates changed test executions and their metrics. */
	private Set<String> handleChangedTestExecutions(List<String> changedTestExecutionPaths) throws SolmeRioException {
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedTestExecutionPaths);
		Set<String> partitions = new HashSet<>();
		PairList<UniformPath, TestExecutionWithPartition> testExecutions = new PairList<>();
		for (ExternalAnalysisImportInfos value : values) {
			for (ExternalAnalysisImportInfoTestExecution info : value
					.filterByType(ExternalAnalysisImportInfoTestExecution.class)) {
				types.add(EExternalAnalysisResultType.TEST_RESULTS);
				TestExecution testExecution = info.getData();
				String partition = info.getPartition().orElse(DEFAULT_PARTITION);
				TestExecutionWithPartition testExecutionWithPartition = new TestExecutionWithPartition(testExecution,
						partition, commit.getTimestamp(),
						testExecutionIndex.getLastTestedTimestampForPath(partition, testExecution.toUniformPath()));
				testExecutions.add(testExecution.toUniformPath(), testExecutionWithPartition);
				partitions.add(partition);
			}
		}
		testExecutionIndex.setTestsForUniformPaths(testExecutions);
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
				testExecutionMetricsIndex).calculateAndStoreTestExecutionMetrics(commit,
						testExecutions);
		testExecutionContentIndex.setValuesForUniformPaths(testExecutionTokenElementInfos);
		return partitions;
	}

	/** Updates changed issues for the given issues information. */
	private void handleChangedIssues() throws StorageException {
		// Issues arrive under the fixed key "-csv-issues-", which splitPaths skips; they are read
		// here directly, whether or not the key appears in the delta.
		ExternalAnalysisImportInfos infos = reportResultByCodePathIndex
				.getValue("-csv-issues-");
		if (infos == null) {
			return;
		}
		List<MelnevoIssue> issues = new ArrayList<>();
		for (ExternalAnalysisImportInfoIssues info : infos
				.filterByType(ExternalAnalysisImportInfoIssues.class)) {
			types.add(EExternalAnalysisResultType.ISSUES);
			issues.addAll(info.getData());
		}
		// Duplicate ids are only logged. Later entries overwrite earlier ones in
		// addNewOrChangedIssues, so the last issue with a given id wins.
		checkForDuplicates(issues);
		Map<String, MelnevoIssue> changedIssues = addNewOrChangedIssues(issues);
		// Must run after addNewOrChangedIssues because it adds to the map that call returns;
		// setUpdated then stamps every entry in that map.
		addClosedIssues(changedIssues, issues);
		setUpdated(changedIssues);

		issueIndex.setValues(new PairList<>(changedIssues));
		// With no changed issues the maximum is empty and 0 is stored as the last change
		// timestamp.
		issueIndex.setLastChangeTimestamp(getLastChangeTimeStamp(changedIssues.values()));
		issueHistoryIndex.store(getIssueHistoryPairList(changedIssues.values()));
	}

	/**
	 * Gets the last change time stamp over the changed issues
	 */
	private static long getLastChangeTimeStamp(Collection<MelnevoIssue> issues) {
		OptionalLong max = issues.stream().mapToLong(MelnevoIssue::getUpdated).max();
		if (max.isPresent()) {
			return max.getAsLong();
		}
		return 0L;
	}

	/** Check for issues with double ids */
	private void checkForDuplicates(List<MelnevoIssue> issues) {
		List<String> keys = CollectionUtils.map(issues, MelnevoIssue::getId);
		Set<String> duplicates = CollectionUtils.getDuplicates(keys);
		if (duplicates.size() > 0) {
			getLogger().warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	/** Add all deleted issues which were not yet marked as closed */
	private void addClosedIssues(Map<String, MelnevoIssue> issueMap, List<MelnevoIssue> allIssues)
			throws StorageException {
		// all deleted or closed
		Set<String> deletedOrClosed = new HashSet<>(issueIndex.getAllKeys());
		// Every indexed id that is not in the current import counts as deleted. An import with no
		// issues therefore closes every open issue in the index.
		deletedOrClosed.removeAll(CollectionUtils.map(allIssues, MelnevoIssue::getId));
		for (String key : deletedOrClosed) {
			MelnevoIssue issue = issueIndex.getValue(key);
			// Issues that are already closed are skipped, so closing them again does not create a
			// new history entry or a new timestamp.
			if (!issue.isClosed()) {
				issue.setClosed(true);
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * Sets the update date for all issues to the commit time stamp, if not already a time stamp is present (was set
	 * by client)
	 */
	private void setUpdated(Map<String, MelnevoIssue> changedIssues) {
		for (MelnevoIssue issue : changedIssues.values()) {
			// -1 means the client sent no update time; such issues get the commit timestamp.
			if (issue.getUpdated() == -1L) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	/**
	 * Creates a pair list out of the given issues. The timestamp of last update serves as a key and the
	 * {@link MelnevoIssue} as value. Used for issue history index.
	 */
	private static PairList<Long, MelnevoIssue> getIssueHistoryPairList(Collection<MelnevoIssue> issues) {
		PairList<Long, MelnevoIssue> pairList = new PairList<>();
		for (MelnevoIssue issue : issues) {
			// Issues with equal update timestamps produce repeated keys; a PairList keeps all of
			// them, unlike a map.
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/** Returns a map of the given issues that are new or changed compared to the index, keyed by id. */
	private Map<String, MelnevoIssue> addNewOrChangedIssues(List<MelnevoIssue> issues) throws StorageException {
		Map<String, MelnevoIssue> issuesMap = new HashMap<>();
		for (MelnevoIssue issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}
		Set<String> changedKeys = issueIndex.getContainedKeys(new ArrayList<>(issuesMap.keySet()));
		for (String key : changedKeys) {
			MelnevoIssue oldIssue = issueIndex.getValue(key);
			MelnevoIssue newIssue = issuesMap.get(key);
			// a new issue without timestamp is compared without the old timestamp
			if (newIssue.getUpdated() == -1L) {
				oldIssue.setUpdated(newIssue.getUpdated());
			}
			// and if the issues are otherwise equal we do not need to update them.
			if (newIssue.equals(oldIssue)) {
				// Unchanged issues are dropped, so only new or really changed issues are written
				// and recorded in the history.
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}

	/**
	 * Updates changed code files and their findings and coverage infos.
	 *
	 * @param changedCodePaths
	 * 		paths for which either a finding or coverage info was added or changed
	 * @return map from all partitions for which we have code info to whether they contain coverage data
	 */
	private Map<String, Boolean> handleChangedCode(List<String> changedCodePaths) throws StorageException {
		if (changedCodePaths.isEmpty()) {
			return Collections.emptyMap();
		}
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedCodePaths);

		// Map from partition to whether it contains coverage data
		Map<String, Boolean> partitions = new HashMap<>();
		// map of partition to map of files to the findings in this file in that partition
		Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();
		Map<String, Map<String, LineCoverageInfo>> coverageInfosPerPartition = new HashMap<>();

		// getValues is expected to return values in the same order as the requested keys, so index
		// i pairs each path with its infos.
		for (int i = 0; i < changedCodePaths.size(); i++) {
			String uniformPath = changedCodePaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);

			extractFromLineInfos(uniformPath, coverageInfosPerPartition, analysisImportInfos, partitions);
			extractFromFindingsInfo(uniformPath, findingsWithPartition, analysisImportInfos, partitions);
		}
		coverageIndex.setCoverageInfos(coverageInfosPerPartition);
		findingsIndex.setFindings(findingsWithPartition, findingsSchemaIndex.getFindingsSchema());
		return partitions;
	}

	/** Extract changes for this code file from the coverage data in the partitions. */
	private void extractFromLineInfos(String uniformPath,
			Map<String, Map<String, LineCoverageInfo>> coverageInfosWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos, Map<String, Boolean> partitions) {
		for (ExternalAnalysisImportInfoLineCoverage info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			types.add(EExternalAnalysisResultType.TEST_COVERAGE);
			String partition = info.getPartition().orElse(DEFAULT_PARTITION);
			// getOrDefault does not insert the new map; the put calls below are what store it.
			// Removing them would lose the data.
			Map<String, LineCoverageInfo> coverageInfo = coverageInfosWithPartition.getOrDefault(partition,
					new HashMap<>());
			LineCoverageInfo lineCoverageInfo = coverageInfo.getOrDefault(uniformPath,
					new LineCoverageInfo(commit.getTimestamp(), info.getData().isMethodAccurate()));
			lineCoverageInfo.addAll(info.getData());
			coverageInfo.put(uniformPath, lineCoverageInfo);
			coverageInfosWithPartition.put(partition, coverageInfo);
			// Once a partition is marked as having coverage it keeps that mark; the map was just
			// filled, so the partition is always marked true here.
			partitions.put(partition,
					!coverageInfo.isEmpty() || partitions.getOrDefault(partition, false));
		}
	}

	/** Extract changes for this code file from the findings data. */
	private void extractFromFindingsInfo(String uniformPath,
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos, Map<String, Boolean> partitions) {
		for (ExternalAnalysisImportInfoFindings info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			types.add(EExternalAnalysisResultType.FINDINGS);

			String partition = info.getPartition().orElse(DEFAULT_PARTITION);
			// Findings are keyed by the derived external-findings partition name, whereas the
			// returned partitions map uses the raw partition name.
			Map<String, ArrayList<IndexFinding>> findingInfo = findingsWithPartition.computeIfAbsent(
					ExternalAnalysisResultsPersister.makeExternalFindingsPartition(partition), x -> new HashMap<>());
			ArrayList<IndexFinding> findings = findingInfo.computeIfAbsent(uniformPath, x -> new ArrayList<>());
			findings.addAll(CollectionUtils.map(info.getData(),
					finding -> new IndexFinding(finding, commit.getTimestamp())));

			// Registers the partition as having no coverage unless it was already marked true;
			// merging with OR never turns true back to false.
			partitions.merge(partition, false, (a, b) -> a || b);
		}
	}

	/**
	 * Updates changed process artifact files and their metrics.
	 *
	 * @param changedProcessPaths
	 * 		paths for which process artifacts have been added or changed
	 */
	private Set<String> handleChangedProcessArtifacts(List<String> changedProcessPaths) throws StorageException {
		// Returns early so NON_CODE is recorded only when process paths actually changed.
		if (changedProcessPaths.isEmpty()) {
			return Collections.emptySet();
		}
		types.add(EExternalAnalysisResultType.NON_CODE);
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedProcessPaths);
		PairList<String, TokenElementInfo> artifactContent = new PairList<>();
		PairList<String, Double> counts = new PairList<>();
		PairList<String, Double> executionTimes = new PairList<>();
		PairList<String, Assessment> assessments = new PairList<>();
		Set<String> partitions = new HashSet<>();
		for (int i = 0; i < changedProcessPaths.size(); i++) {
			Optional<ExternalAnalysisImportInfoProcessStepInfo> info = findProcessInfo(values.get(i));
			fillValuesFromProcessInfo(changedProcessPaths.get(i),
					info.map(ExternalAnalysisImportInfoProcessStepInfo::getData), artifactContent, counts,
					executionTimes, assessments);
			// A path without process info is assigned to the default partition.
			partitions.add(info.flatMap(ExternalAnalysisImportInfo::getPartition).orElse(DEFAULT_PARTITION));
		}
		processMetricsIndex.setValues(counts, "count");
		processMetricsIndex.setValues(executionTimes, "time");
		processMetricsIndex.setValues(assessments, "assessment");
		processArtifactIndex.setValues(artifactContent);
		return partitions;
	}

	/** Helper to extract the relevant values from the process info. */
	private static void fillValuesFromProcessInfo(String uniformPath,
			Optional<ExternalProcessStepInfo> processInfo,
			PairList<String, TokenElementInfo> artifactContent, PairList<String, Double> counts,
			PairList<String, Double> executionTimes, PairList<String, Assessment> assessments) {
		if (!processInfo.isPresent()) {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, null));
			// To still store an entry in the index, we store default values.
			counts.add(uniformPath, 1.0);
			executionTimes.add(uniformPath, 0.0);
			assessments.add(uniformPath, new Assessment());
		} else {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, processInfo.get().getDescription()));
			// The count is widened to double because the metrics index stores doubles.
			counts.add(uniformPath, (double) processInfo.get().getCountOrDefault());
			executionTimes.add(uniformPath, processInfo.get().getTime());
			Assessment assessment = processInfo.get().getAssessment();
			if (assessment == null) {
				assessment = new Assessment();
			}
			assessments.add(uniformPath, assessment);
		}
	}

	/**
	 * Creates a text TokenElementInfo from the given path and description.
	 */
	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"));
	}

	/** Finds first {@link ExternalAnalysisImportInfoProcessStepInfo} or returns {@code Optional#empty()}. */
	private static Optional<ExternalAnalysisImportInfoProcessStepInfo> findProcessInfo(ExternalAnalysisImportInfos infos) {
		// Only the first process step info per path is used; any further ones are ignored.
		return infos.filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).stream().findFirst();
	}

	/** Handles deleted files, e.g. removing all stored information for them. */
	private void handleDeletions() throws StorageException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedProcessPaths = new ArrayList<>();
		List<String> deletedTestExecutionPaths = new ArrayList<>();
		splitPaths(reportResultByCodePathDelta.getDeletedKeysAsStrings(), deletedCodePaths, deletedProcessPaths, deletedTestExecutionPaths);

		if (!deletedCodePaths.isEmpty()) {
			// We are deleting code from ALL partitions.
			findingsIndex.removeInfosForFilesForAllPartitions(deletedCodePaths);
			coverageIndex.removeInfosForFilesForAllPartitions(deletedCodePaths);
		}
		if (!deletedProcessPaths.isEmpty()) {
			types.add(EExternalAnalysisResultType.NON_CODE);
			processArtifactIndex.removeValues(deletedProcessPaths);
			processMetricsIndex.removeEntries(
					deletedProcessPaths,
					new String[] { "count", "time", "assessment" });
		}
		if (!deletedTestExecutionPaths.isEmpty()) {
			types.add(EExternalAnalysisResultType.TEST_RESULTS);
			testExecutionIndex.removeTestsFromAllPartitions(deletedTestExecutionPaths);
			testExecutionMetricsIndex.removeEntries(
					deletedTestExecutionPaths,
					new TestExecutionMetricsManager(testExecutionMetricsIndex).getPartitions());
			testExecutionContentIndex.removeValues(deletedTestExecutionPaths);
		}
	}

	/**
	 * Splits the given paths into three lists: code paths, process artifact paths and test execution paths. The
	 * issues path is skipped.
	 */
	private static void splitPaths(List<String> paths, List<String> codePaths, List<String> processPaths, List<String> testExecutionPaths) {
		for (String path : paths) {
			// Issues are stored under this key and are handled separately by handleChangedIssues.
			if (path.equals("-csv-issues-")) {
				continue;
			}
			// The process prefix is checked before the test-artifact test, so a path that matches
			// both is treated as a process artifact.
			if (path.startsWith(ExternalProcessConstants.PROCESS_PATH_PREFIX)) {
				processPaths.add(path);
			} else if (TestArtifactUtils.isTestArtifact(path)) {
				testExecutionPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
	}

}
