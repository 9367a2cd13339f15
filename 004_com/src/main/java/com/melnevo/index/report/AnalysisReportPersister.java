/*
 * Takes the reports parsed per path for one commit and writes their contents into the findings,
 * line coverage, issue, issue history, process artifact and metric, and test execution indices,
 * comparing against the previous commit's parsed reports where data may have vanished. process()
 * sorts the added or changed keys into code, process and test execution paths and writes each
 * group. It then handles the deleted keys, registers every touched partition with the commit
 * timestamp, and finally rebuilds issues from the single issues key. Findings and coverage that
 * vanished from a changed path are collected in two sets during the changed-code step and only
 * removed in the deletion step, so that order must hold.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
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
import java.util.stream.Collectors;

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
import org.solmerio.engine.persistence.index.PartitionAndPath;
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
 * Persists the result of all external analysis reports into the corresponding
 * indices. It fills the following indices:
 * <ul>
 * <li>findings-index</li>
 * <li>coverage-index</li>
 * <li>issue-index</li>
 * <li>process-metrics-index</li>
 * <li>process-content-index</li>
 * </ul>
 * The {@link KeyDelta} provided by the "parsed-report-by-path" parameter is
 * required to determine files, which need to be updated in the corresponding
 * indices.
 */
@ASolmeRioProcessor
public class AnalysisReportPersister extends SolmeRioProcessorBase {

	/**
	 * Used for every import info whose getPartition() is empty, so all results without a partition
	 * share the single partition "AnalysisReportPersister".
	 */
	private static final String DEFAULT_PARTITION = AnalysisReportPersister.class.getSimpleName();

	/**
	 * The current, delta and previous views of the parsed-report index; all three are set together
	 * by setReportResultByCodePathIndex before process() runs, and the previous view is what
	 * reveals which partitions held data for a path before this commit.
	 */
	private ReportResultByCodePathIndex reportResultByCodePathIndex;
	private KeyDelta reportResultByCodePathDelta;
	private ReportResultByCodePathIndex previousReportResultByCodePathIndex;

	/** Commit for which the report results should be added. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Findings index to add the findings to */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** Findings schema index */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** Coverage index to add the coverage to */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex coverageIndex;

	/** Issue index to fill */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index")
	public IssueIndex issueIndex;

	/** Issue history index to fill */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index")
	public IssueHistoryIndex issueHistoryIndex;

	/** Artifact index to fill */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/** Metric index to fill */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	/** Index to fill with partition update times */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** Index to fill with partition names */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex partitionIndex;

	/** The index containing the test executions. */
	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index", description = "The index containing the test executions.")
	public TestExecutionIndex testExecutionIndex;

	/** The index containing test execution token elements. */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index", description = "The index containing test execution token elements.")
	public TokenElementIndex testExecutionContentIndex;

	/** The index containing the test execution metrics. */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index", description = "The index containing the test execution metrics.")
	public MetricsIndex testExecutionMetricsIndex;

	/** The parsed reports by codePath index with deltas. */
	@ASolmeRioParameter(name = "parsed-report-by-path", minOccurrences = 1, maxOccurrences = 1)
	public void setReportResultByCodePathIndex(
			@ASolmeRioAttribute(name = "r-index") ReportResultByCodePathIndex reportResultByCodePathIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta reportResultByCodePathDelta,
			@ASolmeRioAttribute(name = "r-prev-index") ReportResultByCodePathIndex previousReportResultByCodePathIndex) {
		// The delta supplies the added, changed and deleted keys that drive process(); the two
		// indices supply the matching current and previous import infos for those keys.
		this.reportResultByCodePathIndex = reportResultByCodePathIndex;
		this.reportResultByCodePathDelta = reportResultByCodePathDelta;
		this.previousReportResultByCodePathIndex = previousReportResultByCodePathIndex;
	}

	/**
	 * Which paths have had findings (from the previous commit) removed and should
	 * be checked to see if they need to be deleted.
	 */
	private final Set<PartitionAndPath> partitionAndPathsWithFindingsRemoved = new HashSet<>();

	/**
	 * Which paths have had coverage (from the previous commit) removed and should
	 * be checked to see if they need to be deleted.
	 */
	private final Set<PartitionAndPath> partitionAndPathsWithCoverageRemoved = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Each added or changed key lands in at most one of these lists; the issues key lands in
		// none and is handled separately by handleChangedIssues.
		List<String> changedCodePaths = new ArrayList<>();
		List<String> changedProcessPaths = new ArrayList<>();
		List<String> changedTestExecutionPaths = new ArrayList<>();

		splitPaths(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(), changedCodePaths, changedProcessPaths,
				changedTestExecutionPaths);

		// Maps each partition that received coverage or findings to whether it received coverage;
		// this flag is later passed to addPartition.
		Map<String, Boolean> coveragePartitions = handleChangedCode(changedCodePaths);

		// Process and test execution partitions that also appear in the coverage map are dropped
		// here so they are registered only once, in the second loop, with their coverage flag
		// instead of a hard false.
		Set<String> partitions = new HashSet<>();
		partitions.addAll(handleChangedProcessArtifacts(changedProcessPaths));
		partitions.addAll(handleChangedTestExecutions(changedTestExecutionPaths));
		partitions.removeAll(coveragePartitions.keySet());

		// Must run after handleChangedCode, because that step fills the two "removed" sets that
		// the deletion step flushes to the findings and coverage indices.
		handleDeletions();

		// Every partition touched by this commit is registered for the commit and gets its
		// last-update value set to the commit timestamp.
		for (String partition : partitions) {
			partitionIndex.addPartition(partition, commit, false);
			partitionLastUpdateIndex.setValue(partition, commit.getTimestamp());
		}

		for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
			partitionIndex.addPartition(partition.getKey(), commit, partition.getValue());
			partitionLastUpdateIndex.setValue(partition.getKey(), commit.getTimestamp());
		}

		// Issues do not depend on the path lists above; they are read from the dedicated issues
		// key in the current index.
		handleChangedIssues();
		return null;
	}

	private Set<String> handleChangedTestExecutions(List<String> changedTestExecutionPaths) throws SolmeRioException {
		// Unlike the other handlers there is no early return on an empty list, so the index writes
		// and the metrics calculation below also run with empty input.
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedTestExecutionPaths);

		Set<String> partitions = new HashSet<>();
		PairList<UniformPath, TestExecutionWithPartition> testExecutions = new PairList<>();

		for (ExternalAnalysisImportInfos value : values) {
			for (ExternalAnalysisImportInfoTestExecution info : value
					.filterByType(ExternalAnalysisImportInfoTestExecution.class)) {
				TestExecution testExecution = info.getData();

				// The last tested timestamp is read from the index before setTestsForUniformPaths
				// below overwrites it, so it reflects the state before this commit.
				String partition = determinePartition(info);

				// Decorate the test execution with its partition and timestamps
				TestExecutionWithPartition testExecutionWithPartition = new TestExecutionWithPartition(testExecution,
						partition, commit.getTimestamp(), testExecutionIndex.getLastTestedTimestampForPath(partition,
						testExecution.toUniformPath()));

				testExecutions.add(testExecution.toUniformPath(), testExecutionWithPartition);
				partitions.add(partition);
			}
		}

		// The same pair list that is stored here also feeds the metrics manager, which stores the
		// metrics itself and returns the token elements for the content index.
		testExecutionIndex.setTestsForUniformPaths(testExecutions);

		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new TestExecutionMetricsManager(
				testExecutionMetricsIndex).calculateAndStoreTestExecutionMetrics(commit, testExecutions);

		testExecutionContentIndex.setValuesForUniformPaths(testExecutionTokenElementInfos);
		return partitions;
	}

	private void handleChangedIssues() throws StorageException {
		// All issues live under one fixed key rather than a code path; if the current index has no
		// value for it, issues are left untouched.
		ExternalAnalysisImportInfos infos = reportResultByCodePathIndex
				.getValue("-csv-issues-");
		if (infos == null) {
			return;
		}

		List<MelnevoIssue> issues = new ArrayList<>();
		for (ExternalAnalysisImportInfoIssues info : infos.filterByType(ExternalAnalysisImportInfoIssues.class)) {
			issues.addAll(info.getData());
		}
		// Duplicates only produce a warning; addNewOrChangedIssues keys issues by id in a HashMap,
		// so for a repeated id the issue listed last wins.
		checkForDuplicates(issues);

		// The steps run in a fixed order: detect new or changed issues, add closures for ids no
		// longer reported, fill missing update times, then store issues, the latest update time
		// and the history.
		Map<String, MelnevoIssue> changedIssues = addNewOrChangedIssues(issues);
		addClosedIssues(changedIssues, issues);
		setUpdated(changedIssues);
		issueIndex.setValues(new PairList<>(changedIssues));
		issueIndex.setLastChangeTimestamp(getLastChangeTimeStamp(changedIssues.values()));
		issueHistoryIndex.store(getIssueHistoryPairList(changedIssues.values()));
	}

	/**
	 * Returns the largest update time among the stored issues, for example 250 for update times
	 * 100 and 250, and 0 when nothing changed.
	 */
	private static long getLastChangeTimeStamp(Collection<MelnevoIssue> issues) {
		OptionalLong max = issues.stream().mapToLong(MelnevoIssue::getUpdated).max();
		if (max.isPresent()) {
			return max.getAsLong();
		}
		return 0;
	}

	private void checkForDuplicates(List<MelnevoIssue> issues) {
		List<String> keys = CollectionUtils.map(issues, MelnevoIssue::getId);
		Set<String> duplicates = CollectionUtils.getDuplicates(keys);
		if (duplicates.size() > 0) {
			getLogger().warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	private void addClosedIssues(Map<String, MelnevoIssue> issueMap, List<MelnevoIssue> allIssues)
			throws StorageException {
		// Starts from every id stored in the index and removes the ids in the current report; what
		// remains was reported earlier but is missing now, so it is treated as deleted or closed.
		Set<String> deletedOrClosed = new HashSet<>(issueIndex.getAllKeys());
		deletedOrClosed.removeAll(CollectionUtils.map(allIssues, MelnevoIssue::getId));
		for (String key : deletedOrClosed) {
			MelnevoIssue issue = issueIndex.getValue(key);
			// Issues already marked closed are skipped, so a missing issue is closed and written
			// to history only once, not on every later commit.
			if (!issue.isClosed()) {
				issue.setClosed(true);
				// if the issue is deleted the time is set to the closing time
				// stamp
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/* Only fills the updated field if it is not set by the external tool */
	private void setUpdated(Map<String, MelnevoIssue> changedIssues) {
		for (MelnevoIssue issue : changedIssues.values()) {
			// An update time of -1 means the external tool gave none; such issues take the commit
			// timestamp, which keeps -1 out of the index, the last-change value and the history
			// keys.
			if (issue.getUpdated() == -1) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	/**
	 * Keys each issue by its update time, which setUpdated or addClosedIssues has already filled,
	 * so every history entry carries a real timestamp.
	 */
	private static PairList<Long, MelnevoIssue> getIssueHistoryPairList(Collection<MelnevoIssue> issues) {
		PairList<Long, MelnevoIssue> pairList = new PairList<>();
		for (MelnevoIssue issue : issues) {
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/** Finds new or changed issues and return them in form of a map by issue id */
	private Map<String, MelnevoIssue> addNewOrChangedIssues(List<MelnevoIssue> issues) throws StorageException {
		Map<String, MelnevoIssue> issuesMap = new HashMap<>();
		for (MelnevoIssue issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}
		// Only ids already stored in the index are compared; ids not found there are new and stay
		// in the map unconditionally.
		Set<String> changedKeys = issueIndex.getContainedKeys(new ArrayList<>(issuesMap.keySet()));
		for (String key : changedKeys) {
			MelnevoIssue oldIssue = issueIndex.getValue(key);
			MelnevoIssue newIssue = issuesMap.get(key);
			// if the update date is not set by the external tool, it is
			// ignored in the comparison
			if (newIssue.getUpdated() == -1) {
				// Copying -1 onto the stored issue makes the missing update time equal on both
				// sides, so equals decides on the other fields alone; the stored copy itself is
				// not written back.
				oldIssue.setUpdated(newIssue.getUpdated());
			}
			if (newIssue.equals(oldIssue)) {
				// we are not interested in unchanged values
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}

	/**
	 * Converts the import info of newly changed files to coverage and finding
	 * index information and returns if there is new coverage for this commit.
	 */
	private Map<String, Boolean> handleChangedCode(List<String> changedCodePaths) throws StorageException {
		// Returns an empty map so that no coverage or findings writes happen; the removal sets
		// stay unchanged for the deletion step.
		if (changedCodePaths.isEmpty()) {
			return Collections.emptyMap();
		}

		@SuppressWarnings("unchecked")
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedCodePaths);

		@SuppressWarnings("unchecked")
		List<ExternalAnalysisImportInfos> previousValues = previousReportResultByCodePathIndex
				.getValues(changedCodePaths);

		Map<String, Boolean> partitions = new HashMap<>();
		Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition = new HashMap<>();
		Map<String, Map<String, LineCoverageInfo>> coverageInfosPerPartition = new HashMap<>();

		// Relies on getValues returning one entry per requested path in the same order, so index i
		// in both value lists belongs to changedCodePaths.get(i).
		for (int i = 0; i < changedCodePaths.size(); i++) {
			String uniformPath = changedCodePaths.get(i);
			ExternalAnalysisImportInfos analysisImportInfos = values.get(i);
			ExternalAnalysisImportInfos previousAnalysisImportInfos = previousValues.get(i);

			extractFromLineInfos(uniformPath, coverageInfosPerPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
			extractFromFindingsInfo(uniformPath, findingsWithPartition, analysisImportInfos,
					previousAnalysisImportInfos, partitions);
		}

		// Coverage is stored under the raw report partition, while findings below are stored under
		// a derived external findings partition; removeDataForDeletedCodePaths applies the same
		// split when deleting.
		coverageIndex.setCoverageInfos(coverageInfosPerPartition);

		// Findings are stored under the external findings partition derived from the report partition
		Map<String, Map<String, ArrayList<IndexFinding>>> findingsByExternalPartition = new HashMap<>(
				findingsWithPartition.size());
		// Each report partition is translated with makeExternalFindingsPartition, and the per-path
		// finding lists are carried over unchanged.
		findingsWithPartition.forEach((partition, findings) -> findingsByExternalPartition
				.put(ExternalAnalysisResultsPersister.makeExternalFindingsPartition(partition), findings));

		findingsIndex.setFindings(findingsByExternalPartition, findingsSchemaIndex.getFindingsSchema());

		return partitions;
	}

	private void extractFromLineInfos(String uniformPath,
			Map<String, Map<String, LineCoverageInfo>> coverageInfosWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos,
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos, Map<String, Boolean> partitions) {
		// Starts as every partition that had coverage for this path in the previous commit;
		// partitions still reported are removed in the loop, and the remainder is queued for
		// deletion.
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(uniformPath,
				previousExternalAnalysisImportInfos, ExternalAnalysisImportInfoLineCoverage.class);

		for (ExternalAnalysisImportInfoLineCoverage info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			String partition = determinePartition(info);

			// Several coverage infos with the same partition and path are merged into one
			// LineCoverageInfo; its method accuracy flag comes from the first info seen.
			Map<String, LineCoverageInfo> coverageInfo = coverageInfosWithPartition.getOrDefault(partition,
					new HashMap<>());
			LineCoverageInfo lineCoverageInfo = coverageInfo.getOrDefault(uniformPath,
					new LineCoverageInfo(commit.getTimestamp(), info.getData().isMethodAccurate()));
			lineCoverageInfo.addAll(info.getData());
			coverageInfo.put(uniformPath, lineCoverageInfo);

			coverageInfosWithPartition.put(partition, coverageInfo);
			// The path has just been put into coverageInfo, so it is never empty here and every
			// partition that carries coverage is flagged true.
			partitions.put(partition, !coverageInfo.isEmpty() || partitions.getOrDefault(partition, false));

			// Example: coverage was in partitions A and B before and only A now, so (B, path)
			// remains and is later removed from the coverage index.
			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}

		partitionAndPathsWithCoverageRemoved.addAll(removedPartitionsAndPaths);
	}

	private static <T extends ExternalAnalysisImportInfo<?>> Set<PartitionAndPath> getPreviousPartitionsAndPaths(
			String uniformPath, ExternalAnalysisImportInfos previousExternalAnalysisImportInfos,
			Class<T> importInfoClass) {
		// With no previous value for the path there is nothing that could have disappeared, so
		// nothing is queued for removal.
		if (previousExternalAnalysisImportInfos == null) {
			return Collections.emptySet();
		}

		return previousExternalAnalysisImportInfos.filterByType(importInfoClass).stream()
				.map(importInfo -> new PartitionAndPath(determinePartition(importInfo), uniformPath))
				.collect(Collectors.toSet());
	}

	private static String determinePartition(ExternalAnalysisImportInfo<?> importInfo) {
		return importInfo.getPartition().orElse(DEFAULT_PARTITION);
	}

	private void extractFromFindingsInfo(String uniformPath,
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition,
			ExternalAnalysisImportInfos externalAnalysisImportInfos,
			ExternalAnalysisImportInfos previousExternalAnalysisImportInfos, Map<String, Boolean> partitions) {
		Set<PartitionAndPath> removedPartitionsAndPaths = getPreviousPartitionsAndPaths(uniformPath,
				previousExternalAnalysisImportInfos, ExternalAnalysisImportInfoFindings.class);

		for (ExternalAnalysisImportInfoFindings info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			String partition = determinePartition(info);

			Map<String, ArrayList<IndexFinding>> findingInfo = findingsWithPartition
					.computeIfAbsent(partition, x -> new HashMap<>());
			// Findings from several infos of the same partition and path are appended into one
			// list, each stamped with the commit timestamp.
			ArrayList<IndexFinding> findings = findingInfo.computeIfAbsent(uniformPath, x -> new ArrayList<>());
			findings.addAll(CollectionUtils.map(info.getData(),
					finding -> new IndexFinding(finding, commit.getTimestamp())));

			// Adds the partition with false if absent, and otherwise ORs, so a true coverage flag
			// is never reset; a partition with only findings stays false.
			partitions.merge(partition, false, (a, b) -> a || b);

			removedPartitionsAndPaths.remove(new PartitionAndPath(partition, uniformPath));
		}

		// Same bookkeeping as for coverage: partitions that had findings for this path before but
		// none now are queued for the deletion step.
		partitionAndPathsWithFindingsRemoved.addAll(removedPartitionsAndPaths);
	}

	/**
	 * Retrieves the artifact contents and metrics for uniform paths which link to
	 * "external process" artifacts and fill them into the process index.
	 * 
	 * @return the names of the affected partitions
	 */
	private Set<String> handleChangedProcessArtifacts(List<String> changedProcessPaths) throws StorageException {
		if (changedProcessPaths.isEmpty()) {
			return Collections.emptySet();
		}

		// As in handleChangedCode, the value list is read positionally, so values.get(i) belongs
		// to changedProcessPaths.get(i).
		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedProcessPaths);

		PairList<String, TokenElementInfo> artifactContent = new PairList<>();
		PairList<String, Double> counts = new PairList<>();
		PairList<String, Double> executionTimes = new PairList<>();
		PairList<String, Assessment> assessments = new PairList<>();
		Set<String> partitions = new HashSet<>();
		
		for (int i = 0; i < changedProcessPaths.size(); i++) {
			// Only the first process step info of a path is used; later ones of that type are
			// ignored.
			Optional<ExternalAnalysisImportInfoProcessStepInfo> info = findProcessInfo(values.get(i));
			fillValuesFromProcessInfo(changedProcessPaths.get(i), info.map(ExternalAnalysisImportInfoProcessStepInfo::getData), artifactContent,
					counts, executionTimes, assessments);
			// A path without a process step info still counts, under the default partition.
			partitions.add(info.flatMap(ExternalAnalysisImportInfo::getPartition).orElse(DEFAULT_PARTITION));
		}
		
		// The metric names "count", "time" and "assessment" must match the names removed in
		// handleDeletions, or deleted process paths would keep stale metrics.
		processMetricsIndex.setValues(counts, "count");
		processMetricsIndex.setValues(executionTimes, "time");
		processMetricsIndex.setValues(assessments, "assessment");
		processArtifactIndex.setValues(artifactContent);

		return partitions;
	}

	private static void fillValuesFromProcessInfo(String uniformPath,
			Optional<ExternalProcessStepInfo> processInfo, PairList<String, TokenElementInfo> artifactContent,
			PairList<String, Double> counts, PairList<String, Double> executionTimes,
			PairList<String, Assessment> assessments) {
		// A path without process info still gets entries in all four lists: empty text, a count of
		// 1, a time of 0 and an empty assessment.
		if (!processInfo.isPresent()) {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, null));
			counts.add(uniformPath, 1d);
			executionTimes.add(uniformPath, 0d);
			assessments.add(uniformPath, new Assessment());
			return;
		}

		artifactContent.add(uniformPath, buildTextElement(uniformPath, processInfo.get().getDescription()));
		counts.add(uniformPath, (double) processInfo.get().getCountOrDefault());
		executionTimes.add(uniformPath, processInfo.get().getTime());
		// A missing assessment is replaced by an empty one so every path always stores an
		// assessment value.
		Assessment assessment = processInfo.get().getAssessment();
		if (assessment == null) {
			assessment = new Assessment();
		}
		assessments.add(uniformPath, assessment);
	}

	/**
	 * Returns a {@link TokenElementInfo} for the processArtifactIndex.
	 */
	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		// A null description becomes an empty text, and all line breaks are normalized to "\n"
		// before the element is created.
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"));
	}

	/** Finds info where we need process metrics and content from */
	private static Optional<ExternalAnalysisImportInfoProcessStepInfo> findProcessInfo(
			ExternalAnalysisImportInfos infos) {
		return infos.filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).stream().findFirst();
	}

	/** Removes all information for the deleted uniform paths */
	private void handleDeletions() throws StorageException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedProcessPaths = new ArrayList<>();
		List<String> deletedTestExecutionPaths = new ArrayList<>();

		// Deleted keys are sorted with the same rules as changed keys, so the issues key is never
		// deleted through this path.
		splitPaths(reportResultByCodePathDelta.getDeletedKeysAsStrings(), deletedCodePaths, deletedProcessPaths,
				deletedTestExecutionPaths);

		// Called even when no code paths were deleted, because it also flushes the removal sets
		// filled by handleChangedCode for changed paths.
		removeDataForDeletedCodePaths(deletedCodePaths);

		if (!deletedProcessPaths.isEmpty()) {
			processArtifactIndex.removeValues(deletedProcessPaths);
			processMetricsIndex.removeEntries(deletedProcessPaths, new String[] { "count", "time", "assessment" });
		}

		// Test execution metrics are removed for every partition the metrics manager reports,
		// since a deleted path may have metrics in any of them.
		if (!deletedTestExecutionPaths.isEmpty()) {
			testExecutionIndex.removeTestsFromAllPartitions(deletedTestExecutionPaths);
			testExecutionMetricsIndex.removeEntries(deletedTestExecutionPaths,
					new TestExecutionMetricsManager(testExecutionMetricsIndex).getPartitions());
			testExecutionContentIndex.removeValues(deletedTestExecutionPaths);
		}
	}

	private void removeDataForDeletedCodePaths(List<String> deletedCodePaths) throws StorageException {
		// Deleted paths no longer exist in the current index, so their previous import infos are
		// the only way to know which partitions held findings or coverage.
		List<ExternalAnalysisImportInfos> previousImportInfos = previousReportResultByCodePathIndex
				.getValues(deletedCodePaths);

		addPartitionsAndPathsForType(deletedCodePaths, previousImportInfos,
				ExternalAnalysisImportInfoFindings.class, partitionAndPathsWithFindingsRemoved);
		addPartitionsAndPathsForType(deletedCodePaths, previousImportInfos,
				ExternalAnalysisImportInfoLineCoverage.class, partitionAndPathsWithCoverageRemoved);

		// The removal set holds raw report partitions; they are translated the same way as when
		// storing, so deletion hits the partition the findings were written to.
		List<PartitionAndPath> removedPartitionAndPathsWithExternalFindingsPartition = CollectionUtils.map(
				partitionAndPathsWithFindingsRemoved,
				partitionAndPath -> new PartitionAndPath(
						ExternalAnalysisResultsPersister.makeExternalFindingsPartition(partitionAndPath.getPartition()),
						partitionAndPath.getUniformPath()));
		findingsIndex.removeFindings(removedPartitionAndPathsWithExternalFindingsPartition);
		coverageIndex.removeCoverage(partitionAndPathsWithCoverageRemoved);
	}

	/**
	 * Examines the import infos of type class for the given uniformPaths (the ith import infos are for the ith uniform path) and adds the partitions and paths to the partitionAndPathsToAddTo set.
	 */
	private static <T extends ExternalAnalysisImportInfo<?>> void addPartitionsAndPathsForType(
			List<String> uniformPaths, List<ExternalAnalysisImportInfos> importInfosForUniformPaths,
			Class<T> importInfoClass, Set<PartitionAndPath> partitionAndPathsToAddTo) {
		// Pairs the two lists by position, so each path is combined only with its own import
		// infos, and every info of the given type adds one (partition, path) entry.
		CollectionUtils.forEach(uniformPaths, importInfosForUniformPaths, (uniformPath, importInfos) -> importInfos
				.filterByType(importInfoClass)
				.forEach(importInfo -> partitionAndPathsToAddTo
						.add(new PartitionAndPath(determinePartition(importInfo), uniformPath))));
	}

	/**
	 * Splits the given paths to code, process and test paths.
	 */
	private static void splitPaths(List<String> paths, List<String> codePaths, List<String> processPaths,
			List<String> testExecutionPaths) {
		for (String path : paths) {
			// The order of the checks decides the category: the issues key is skipped, the process
			// prefix wins over the test artifact check, and anything else counts as code.
			if (path.equals("-csv-issues-")) {
				continue;
			} else if (path.startsWith(ExternalProcessConstants.PROCESS_PATH_PREFIX)) {
				processPaths.add(path);
			} else if (TestArtifactUtils.isTestArtifact(path)) {
				testExecutionPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
	}

}
