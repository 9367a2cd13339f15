/*
 * Turns the added, changed and deleted keys of the parsed-report delta into writes on the
 * findings, coverage, process, test-execution and issue indices. process() sorts the changed keys
 * into code, process and test-execution paths with splitPaths, reads each group's
 * ExternalAnalysisImportInfos from reportResultByCodePathIndex, and each handler returns the
 * partitions it touched. Deleted keys are then removed from every matching index, and each touched
 * partition is registered with the current commit and its timestamp. Issues come last and are read
 * from one fixed key rather than from the delta. The index and delta set through
 * setReportResultByCodePathIndex, and the commit field, are shared by all steps, so they must be
 * set before process() runs.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Persists the parsed data of multiple analysis reports. Depends on the
 * ReportResultByCodePathIndex being up-to-date.
 */
@ASolmeRioProcessor
public class AnalysisReportPersister extends SolmeRioProcessorBase {
	/**
	 * Partition name used whenever an import info carries no partition of its own; it is the
	 * class's simple name.
	 */
	private static final String DEFAULT_PARTITION = AnalysisReportPersister.class.getSimpleName();

	/**
	 * Set only by setReportResultByCodePathIndex; every handler reads its values through the keys
	 * that come from the delta below.
	 */
	private ReportResultByCodePathIndex reportResultByCodePathIndex;
	/**
	 * Its added-or-changed keys drive the update handlers and its deleted keys drive
	 * handleDeletions; process() dereferences it, so the setter must run first.
	 */
	private KeyDelta reportResultByCodePathDelta;

	/**
	 * Its timestamp stamps new findings, coverage infos, closed or newly updated issues, and the
	 * last-update value of every touched partition.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex coverageIndex;

	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index")
	public IssueIndex issueIndex;

	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index")
	public IssueHistoryIndex issueHistoryIndex;

	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex partitionIndex;

	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index", description = "The index containing the test executions.")
	public TestExecutionIndex testExecutionIndex;

	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index", description = "The index containing test execution token elements.")
	public TokenElementIndex testExecutionContentIndex;

	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index", description = "The index containing the test execution metrics.")
	public MetricsIndex testExecutionMetricsIndex;

	/**
	 * The framework requires exactly one occurrence of this parameter, which supplies both the
	 * readable index and the delta of its keys.
	 */
	@ASolmeRioParameter(name = "parsed-report-by-path", minOccurrences = 1, maxOccurrences = 1)
	public void setReportResultByCodePathIndex(
			@ASolmeRioAttribute(name = "r-index") ReportResultByCodePathIndex index,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.reportResultByCodePathIndex = index;
		this.reportResultByCodePathDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Filled by splitPaths; the issues key is left out of all three lists.
		List<String> changedCodePaths = new ArrayList<>();
		List<String> changedProcessPaths = new ArrayList<>();
		List<String> changedTestExecutionPaths = new ArrayList<>();
		splitPaths(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(), changedCodePaths, changedProcessPaths,
				changedTestExecutionPaths);

		// The map's value is true for partitions that received line coverage and false for
		// partitions that received only findings.
		Map<String, Boolean> coveragePartitions = handleChangedCode(changedCodePaths);
		Set<String> partitions = new HashSet<>();
		partitions.addAll(handleChangedProcessArtifacts(changedProcessPaths));
		partitions.addAll(handleChangedTestExecutions(changedTestExecutionPaths));
		// Removes code partitions from the set so that each of them is registered once, in the
		// second loop, where its coverage flag is passed on.
		partitions.removeAll(coveragePartitions.keySet());

		// Deletions run after all added or changed keys are written and before any partition is
		// registered.
		handleDeletions();
		for (String partition : partitions) {
			partitionIndex.addPartition(partition, commit, false);
			partitionLastUpdateIndex.setValue(partition, commit.getTimestamp());
		}

		for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
			partitionIndex.addPartition(partition.getKey(), commit, partition.getValue());
			partitionLastUpdateIndex.setValue(partition.getKey(), commit.getTimestamp());
		}
		// Runs on every call, whether or not the issues key appears in the delta.
		handleChangedIssues();

		return null;
	}

	/**
	 * Collects all test executions under their uniform paths, stores them in one call, then
	 * derives and stores their metrics and token-element content from the same pairs.
	 */
	private Set<String> handleChangedTestExecutions(List<String> changedPaths) throws SolmeRioException {
		// No empty-list guard here, so an empty input still leads to empty writes on the three
		// test indices.
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedPaths);

		Set<String> partitions = new HashSet<>();
		PairList<UniformPath, TestExecutionWithPartition> testExecutions = new PairList<>();

		for (ExternalAnalysisImportInfos value : values) {
			for (ExternalAnalysisImportInfoTestExecution info : value
					.filterByType(ExternalAnalysisImportInfoTestExecution.class)) {
				TestExecution testExecution = info.getData();

				String partition = info.getPartition().orElse(DEFAULT_PARTITION);
				// The previous execution is looked up per partition and path before
				// setTestsForUniformPaths overwrites the stored test, so it still reflects the
				// previous state.
				TestExecutionWithPartition testExecutionWithPartition = new TestExecutionWithPartition(testExecution,
						partition, commit, TestExecutionWithPartition.predecessorCommitsOf(
								testExecutionIndex.getTest(partition, testExecution.toUniformPath()), commit));
				// A uniform path may appear several times in the list if several partitions report
				// the same test.
				testExecutions.add(testExecution.toUniformPath(), testExecutionWithPartition);
				partitions.add(partition);
			}
		}

		// Must run after the loop, because the loop reads the stored tests as they were before
		// this commit.
		testExecutionIndex.setTestsForUniformPaths(testExecutions);

		// The metrics manager writes the metrics index itself and returns token-element infos,
		// which are stored as the test execution content.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
				testExecutionMetricsIndex).calculateAndStoreTestExecutionMetrics(commit, testExecutions);
		testExecutionContentIndex.setValuesForUniformPaths(testExecutionTokenElementInfos);

		return partitions;
	}

	private void handleChangedIssues() throws StorageException {
		// Fetched directly by its fixed key; when no value is stored, the method returns without
		// closing any previously stored issue.
		ExternalAnalysisImportInfos infos = reportResultByCodePathIndex.getValue("-csv-issues-");
		if (infos == null) {
			return;
		}

		List<MelnevoIssue> issues = new ArrayList<>();
		for (ExternalAnalysisImportInfoIssues info : infos.filterByType(ExternalAnalysisImportInfoIssues.class)) {
			issues.addAll(info.getData());
		}

		// Duplicates are only logged; the later map put in addNewOrChangedIssues keeps the last
		// issue seen for each id.
		checkForDuplicates(issues);

		// Order matters: the closed issues are added to the changed map, then any -1 updated value
		// in it is replaced by the commit timestamp, and only then is the map stored and its
		// history written.
		Map<String, MelnevoIssue> changedIssues = addNewOrChangedIssues(issues);
		addClosedIssues(changedIssues, issues);
		setUpdated(changedIssues);
		issueIndex.setValues(new PairList<>(changedIssues));

		// Uses the largest updated value among the issues written in this run, or 0 when none
		// changed.
		issueIndex.setLastChangeTimestamp(getLastChangeTimeStamp(changedIssues.values()));
		issueHistoryIndex.store(getIssueHistoryPairList(changedIssues.values()));
	}

	/**
	 * Example: issues with updated values 100 and 250 give 250; an empty collection gives 0.
	 */
	private static long getLastChangeTimeStamp(Collection<MelnevoIssue> issues) {
		OptionalLong max = issues.stream().mapToLong(MelnevoIssue::getUpdated).max();
		if (max.isPresent()) {
			return max.getAsLong();
		}
		return 0;
	}

	private void checkForDuplicates(List<MelnevoIssue> issues) {
		// Each id is collected once per issue, so any id seen twice lands in the duplicate set.
		List<String> keys = CollectionUtils.map(issues, MelnevoIssue::getId);
		Set<String> duplicates = CollectionUtils.getDuplicates(keys);
		if (duplicates.size() > 0) {
			getLogger().warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	/**
	 * Compares the issues in the given list with previously stored issues. Every
	 * previously stored issue that is not part of the given list is added to the
	 * issueMap to ensure that every closed issue is persisted as closed. We do not
	 * need to compare them with any issue in the issueMap, as they are all new or
	 * if they were already closed before closing them now causes no change.
	 */
	private void addClosedIssues(Map<String, MelnevoIssue> issueMap, List<MelnevoIssue> allIssues)
			throws StorageException {
		// Starts from every stored key and removes the ids present in the current report, leaving
		// the issues that vanished from it; for example, stored {A, B, C} and reported {A, C}
		// leave {B}.
		Set<String> deletedOrClosed = new HashSet<>(issueIndex.getAllKeys());

		deletedOrClosed.removeAll(CollectionUtils.map(allIssues, MelnevoIssue::getId));
		for (String key : deletedOrClosed) {
			// The key came from getAllKeys, so the issue is expected to exist in the index.
			MelnevoIssue issue = issueIndex.getValue(key);
			// Issues that are already closed are skipped, so their stored updated value and
			// history stay as they are.
			if (!issue.isClosed()) {
				issue.setClosed(true);
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * The updated value of an issue is set to the current commit, if it is -1, so
	 * if the value has not yet been set. So basically, all issues that have changed
	 * since the last analysis and all closed Issues get the current commit as
	 * updated value.
	 */
	private void setUpdated(Map<String, MelnevoIssue> changedIssues) {
		for (MelnevoIssue issue : changedIssues.values()) {
			// -1 marks an issue whose updated value was never set; any other value, including
			// those set in addClosedIssues, is kept.
			if (issue.getUpdated() == -1) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	/**
	 * Each history entry is keyed by the issue's updated value, which setUpdated has already
	 * replaced if it was -1.
	 */
	private static PairList<Long, MelnevoIssue> getIssueHistoryPairList(Collection<MelnevoIssue> issues) {
		PairList<Long, MelnevoIssue> pairList = new PairList<>();
		for (MelnevoIssue issue : issues) {
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/**
	 * This method compares the issues from the last analysis and the current
	 * analysis and returns a map that contains only the new or changed issues, by
	 * having the Issueid as a key, and the new Issue as value. Another functionality
	 * is that the updated value from the previous issue is kept if the new Issue
	 * has an updated value of -1.
	 */
	private Map<String, MelnevoIssue> addNewOrChangedIssues(List<MelnevoIssue> issues) throws StorageException {
		// When ids repeat, the issue seen last for an id wins.
		Map<String, MelnevoIssue> issuesMap = new HashMap<>();
		for (MelnevoIssue issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}

		// Despite the name, these are the reported ids that already exist in the index, whether or
		// not their issue changed.
		Set<String> changedKeys = issueIndex.getContainedKeys(new ArrayList<>(issuesMap.keySet()));

		for (String key : changedKeys) {
			MelnevoIssue oldIssue = issueIndex.getValue(key);
			MelnevoIssue newIssue = issuesMap.get(key);
			// When the new issue has no updated value, the stored copy is given -1 too, so the two
			// are compared with matching updated values; the new issue keeps -1 and receives the
			// commit timestamp later in setUpdated.
			if (newIssue.getUpdated() == -1) {
				oldIssue.setUpdated(newIssue.getUpdated());
			}
			// Equal issues are dropped, so the returned map holds only new ids and stored ids
			// whose issue differs.
			if (newIssue.equals(oldIssue)) {
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}

	/**
	 * Handle changed paths that are part of the code-based analysis results.
	 * 
	 * @return partitions that have changes
	 */
	private Map<String, Boolean> handleChangedCode(List<String> changedPaths) throws StorageException {
		// Skips the index reads and writes when no code path changed.
		if (changedPaths.isEmpty()) {
			return Collections.emptyMap();
		}

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedPaths);

		Map<String, Boolean> partitions = new HashMap<>();

		Map<String, Map<String /* uniform path */, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();
		Map<String, Map<String /* uniform path */, LineCoverageInfo>> coverageInfosPerPartition = new HashMap<>();

		// values is read by position, so entry i is taken to belong to changedPaths entry i.
		for (int i = 0; i < changedPaths.size(); i++) {
			String uniformPath = changedPaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);

			extractFromLineInfos(uniformPath, coverageInfosPerPartition, analysisImportInfos, partitions);

			extractFromFindingsInfo(uniformPath, findingsWithPartition, analysisImportInfos, partitions);
		}

		// Coverage and findings are each written in one call, grouped first by partition and then
		// by uniform path.
		coverageIndex.setCoverageInfos(coverageInfosPerPartition);

		findingsIndex.setFindings(findingsWithPartition, findingsSchemaIndex.getFindingsSchema());

		return partitions;
	}

	/**
	 * Adds every line-coverage info of one path to the partition maps and marks its partition
	 * true.
	 */
	private void extractFromLineInfos(String uniformPath,
			Map<String, Map<String, LineCoverageInfo>> coverageInfosWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos, Map<String, Boolean> partitions) {
		for (ExternalAnalysisImportInfoLineCoverage info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			String partition = info.getPartition().orElse(DEFAULT_PARTITION);
			// The inner map is created when the partition is first seen and put back below, so
			// later paths add to the same map.
			Map<String, LineCoverageInfo> coverageInfo = coverageInfosWithPartition.getOrDefault(partition,
					new HashMap<>());
			// The first info for a path sets the commit timestamp and its method-accuracy flag;
			// later infos for the same partition and path are merged into it with addAll.
			LineCoverageInfo lineCoverageInfo = coverageInfo.getOrDefault(uniformPath,
					new LineCoverageInfo(commit.getTimestamp(), info.getData().isMethodAccurate()));
			lineCoverageInfo.addAll(info.getData());
			coverageInfo.put(uniformPath, lineCoverageInfo);
			coverageInfosWithPartition.put(partition, coverageInfo);
			// The inner map holds at least this path once the put above has run, so the flag
			// becomes true.
			partitions.put(partition, !coverageInfo.isEmpty() || partitions.getOrDefault(partition, false));
		}
	}

	/**
	 * Appends the findings of one path per partition, each wrapped with the commit timestamp, and
	 * records the partition without a coverage flag.
	 */
	private void extractFromFindingsInfo(String uniformPath,
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos, Map<String, Boolean> partitions) {
		for (ExternalAnalysisImportInfoFindings info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			String partition = info.getPartition().orElse(DEFAULT_PARTITION);
			Map<String, ArrayList<IndexFinding>> findingInfo = findingsWithPartition.computeIfAbsent(partition,
					x -> new HashMap<>());
			ArrayList<IndexFinding> findings = findingInfo.computeIfAbsent(uniformPath, x -> new ArrayList<>());
			findings.addAll(CollectionUtils.map(info.getData(),
					finding -> new IndexFinding(finding, commit.getTimestamp())));
			// Adds false for a new partition and otherwise keeps the current value; a partition
			// that already has coverage stays true, while one with findings only stays false.
			partitions.merge(partition, false, (a, b) -> a || b);
		}
	}

	/**
	 * Handle changed paths that are part of the process-based analysis results.
	 * 
	 * @return partitions that have changes
	 */
	private Set<String> handleChangedProcessArtifacts(List<String> changedPaths) throws StorageException {
		// An empty list returns at once, so no metrics or artifacts are written.
		if (changedPaths.isEmpty()) {
			return Collections.emptySet();
		}

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedPaths);

		PairList<String, TokenElementInfo> artifactContent = new PairList<>();
		PairList<String, Double> counts = new PairList<>();
		PairList<String, Double> executionTimes = new PairList<>();
		PairList<String, Assessment> assessments = new PairList<>();
		Set<String> partitions = new HashSet<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			// Only the first process-step info of a path is used; any others are ignored.
			Optional<ExternalAnalysisImportInfoProcessStepInfo> info = findProcessInfo(values.get(i));

			fillValuesFromProcessInfo(changedPaths.get(i), info.map(ExternalAnalysisImportInfoProcessStepInfo::getData),
					artifactContent, counts, executionTimes, assessments);

			// Falls back to the default partition when no info was found or the info has no
			// partition.
			partitions.add(info.flatMap(ExternalAnalysisImportInfo::getPartition).orElse(DEFAULT_PARTITION));
		}

		// These three metric names must match the names removed in handleDeletions.
		processMetricsIndex.setValues(counts, "count");
		processMetricsIndex.setValues(executionTimes, "time");
		processMetricsIndex.setValues(assessments, "assessment");
		processArtifactIndex.setValues(artifactContent);
		return partitions;
	}

	/**
	 * Adds exactly one entry for the path to each of the four lists, so the lists stay aligned by
	 * path.
	 */
	private static void fillValuesFromProcessInfo(String uniformPath,
			Optional<ExternalProcessStepInfo> processInfoFile, PairList<String, TokenElementInfo> artifactContent,
			PairList<String, Double> counts, PairList<String, Double> executionTimes,
			PairList<String, Assessment> assessments) {

		// A path without process info still gets placeholder values: an empty text element, count
		// 1, time 0 and an empty assessment.
		if (!processInfoFile.isPresent()) {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, null));
			counts.add(uniformPath, 1.0);
			executionTimes.add(uniformPath, 0.0);
			assessments.add(uniformPath, new Assessment());
			return;
		}

		artifactContent.add(uniformPath, buildTextElement(uniformPath, processInfoFile.get().getDescription()));
		counts.add(uniformPath, (double) processInfoFile.get().getCountOrDefault());
		executionTimes.add(uniformPath, processInfoFile.get().getTime());
		Assessment assessment = processInfoFile.get().getAssessment();
		// A missing assessment is replaced by an empty one, as in the placeholder case above.
		if (assessment == null) {
			assessment = new Assessment();
		}
		assessments.add(uniformPath, assessment);
	}

	/**
	 * A null description becomes an empty string, and its line breaks are replaced by "\n" before
	 * the TEXT element is built.
	 */
	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"));
	}

	private static Optional<ExternalAnalysisImportInfoProcessStepInfo> findProcessInfo(
			ExternalAnalysisImportInfos infos) {
		return infos.filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).stream().findFirst();
	}

	/** Updates the indices by removing all deleted entities */
	private void handleDeletions() throws StorageException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedProcessPaths = new ArrayList<>();
		List<String> deletedTestExecutionsPaths = new ArrayList<>();
		// Uses the same sorting as the changed keys, so each deleted path is removed only from the
		// indices of its own kind.
		splitPaths(reportResultByCodePathDelta.getDeletedKeysAsStrings(), deletedCodePaths, deletedProcessPaths,
				deletedTestExecutionsPaths);

		if (!deletedCodePaths.isEmpty()) {
			// Code paths are removed from every partition, since the delta does not say which
			// partition held them.
			findingsIndex.removeInfosForFilesForAllPartitions(deletedCodePaths);
			coverageIndex.removeInfosForFilesForAllPartitions(deletedCodePaths);
		}
		if (!deletedProcessPaths.isEmpty()) {
			processArtifactIndex.removeValues(deletedProcessPaths);
			// The metric names match those written in handleChangedProcessArtifacts.
			processMetricsIndex.removeEntries(deletedProcessPaths, new String[] { "count", "time", "assessment" });
		}
		if (!deletedTestExecutionsPaths.isEmpty()) {
			testExecutionIndex.removeTestsFromAllPartitions(deletedTestExecutionsPaths);
			// The metric partitions to clear are taken from the metrics manager, which reads them
			// from the same index.
			testExecutionMetricsIndex.removeEntries(deletedTestExecutionsPaths,
					new TestExecutionMetricsManager(testExecutionMetricsIndex).getPartitions());
			testExecutionContentIndex.removeValues(deletedTestExecutionsPaths);
		}
	}

	/**
	 * Separates paths into 3 different lists, for code, processes, and test
	 * execution paths.
	 */
	private static void splitPaths(List<String> paths, List<String> codePaths, List<String> processPaths,
			List<String> testExecutionPaths) {
		// Each path goes to exactly one list, or to none for the issues key.
		for (String path : paths) {

			if (path.equals("-csv-issues-")) {
				// Melnevo issues are handled separately and not inserted into either list
				continue;
			}

			// The process prefix is checked before the test-execution test, so a path matching
			// both counts as a process path, and anything matching neither counts as code.
			if (path.startsWith(ExternalProcessConstants.PROCESS_PATH_PREFIX)) {
				processPaths.add(path);
			} else if (TestArtifactUtils.isTestExecutionArtifact(path)) {
				testExecutionPaths.add(path);
			} else {
				codePaths.add(path);
			}

		}

	}

}
