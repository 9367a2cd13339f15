/*
 * For each external analysis partition, carries the stored findings, line coverage, probe coverage
 * and dependency infos of every added or changed file forward from its old text to its new text,
 * writes them back to their indexes and removes the entries of deleted files. The framework must
 * call setContentIndex before process, because it supplies the delta and both content views.
 * process reads the changed paths and their old and new contents once and then hands them to a
 * per-partition pass. That pass collects (path, result) pairs, moving positions with a
 * LocationAdjuster for files that had old content and copying raw results from the external
 * analysis result index for files that did not. It then persists the pairs. findingsSchema and
 * shouldUpdateProbeCoverage are set at the start of process and read by the per-partition methods,
 * so process must run before them.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.McDcCoverableAnalyzer;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates external analysis results so they match the current state of the code.
 */
@ASolmeRioProcessor(description = "Updates external analysis results based on code changes.")
public class ExternalAnalysisResultsUpdater extends SolmeRioProcessorBase {

	/**
	 * The index to synchronize the external findings into.
	 */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/**
	 * The index to synchronize the external line coverage into.
	 */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index", description = "The index to synchronize the coverage infos to.")
	public LineCoverageIndex lineCoverageIndex;

	/**
	 * The index to synchronize the external probe coverage into.
	 */
	@ASolmeRioFieldParameter(parameter = "probe-coverage", attribute = "rw-index", description = "The index to synchronize the coverage infos to.")
	public ProbeCoverageIndex probeCoverageIndex;

	/**
	 * The index to synchronize the external dependency infos into.
	 */
	@ASolmeRioFieldParameter(parameter = "external-dependencies", attribute = "rw-index", description = "The index to synchronize the dependency infos to.")
	public ExternalDependencyIndex dependencyIndex;

	/**
	 * The index containing the external findings schema.
	 */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to synchronize the findings to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The metric schema index which holds the current list of existing metrics. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index")
	public MetricSchemaIndex metricSchemaIndex;

	/** Index containing all external analysis partitions. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "r-index", description = "The index containing external analysis partitions.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/**
	 * The index containing the external analysis results.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "r-index", description = "The index containing external analysis result.")
	public ExternalAnalysisResultIndex externalAnalysisResultIndex;

	/** Indicates whether cpp probe coverage analysis should be executed */
	private boolean shouldUpdateProbeCoverage = true;

	/** The external findings schema index entry. */
	private FindingsSchema findingsSchema;

	/** The file versions and corresponding delta (old & new). */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous view of the index.") TokenElementIndex oldContentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// The three views are only stored here; process reads them later, so it depends on this
		// setter having been called first.
		this.newContentIndex = newContentIndex;
		this.oldContentIndex = oldContentIndex;
		contentDelta = delta;
	}

	/** The new file versions. */
	private TokenElementIndex newContentIndex;

	/** The old file versions. */
	private TokenElementIndex oldContentIndex;

	/** The content delta. */
	private KeyDelta contentDelta;

	/**
	 * Always returns null; the effect of a run is only the writes to the findings, coverage and
	 * dependency indexes.
	 */
	@Override
	public Object process() throws SolmeRioException {
		List<String> partitions = externalAnalysisPartitionIndex.getAllPartitions();
		// With no partitions the method returns before reading any content, so nothing is written
		// and deleted files are not removed either.
		if (partitions.isEmpty()) {
			return null;
		}
		// Both values are computed once per run and shared by every partition, instead of being
		// looked up again for each file.
		findingsSchema = findingsSchemaIndex.getFindingsSchema();
		shouldUpdateProbeCoverage = shouldUpdateProbeCoverage();

		// The order of this list defines positions: both content lookups use the same list, so
		// element i of oldContents, newContents and files refers to the same path.
		List<String> files = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> oldContents = oldContentIndex.getValues(files);
		List<TokenElementInfo> newContents = newContentIndex.getValues(files);

		// Partitions are handled one after another, and each persists its own results before the
		// next starts.
		for (String partition : partitions) {
			updateExternalAnalysisResults(partition, files, oldContents, newContents);
		}

		return null;
	}

	/**
	 * Checks if the cpp probe coverage metric for MC/DC Coverage exists in order to determine
	 * whether cpp probe information should be updated.
	 */
	public boolean shouldUpdateProbeCoverage() throws StorageException {
		// Only the public metric schema is searched, for an entry named exactly "MC/DC Coverage";
		// an empty schema yields false.
		MetricDirectorySchema metricSchema = metricSchemaIndex.getPublicSchema();
		for (MetricDirectorySchemaEntry entry : metricSchema.getEntries()) {
			if ("MC/DC Coverage".equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates all external analysis results for files in the given results partition.
	 *
	 * @param resultsPartition The results partition name.
	 */
	private void updateExternalAnalysisResults(String resultsPartition, List<String> files,
			List<TokenElementInfo> oldContents, List<TokenElementInfo> newContents)
			throws StorageException, AssertionError {
		// Findings are kept under a partition with the "external:" prefix, while coverage and
		// dependency indexes use the bare partition name; persistResults builds the same prefix
		// again.
		String findingsPartition = "external:" + resultsPartition;

		// Each of the four lookups returns a list aligned with files, so element i belongs to
		// files.get(i); an element can be null when nothing was stored for that file.
		List<ArrayList<IndexFinding>> existingFindings = findingsIndex.getFindings(findingsPartition,
				files);
		List<LineCoverageInfo> existingLineCoverageInfos = lineCoverageIndex.getCoverageInfos(resultsPartition,
				files);
		List<ProbeCoverageInfo> existingProbeCoverageInfos = probeCoverageIndex.getCoverageInfos(resultsPartition,
				files);
		List<ExternalDependencyInfo> existingDependencyInfos = dependencyIndex.getDependencyInfoForFiles(
				resultsPartition, files);

		// A path only gets a pair when there is something to write, so an empty list later means
		// that index is not touched at all.
		PairList<String, ArrayList<IndexFinding>> allUpdatedFindings = new PairList<>();
		PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos = new PairList<>();
		PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos = new PairList<>();
		PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos = new PairList<>();
		List<String> newFiles = new ArrayList<>();

		// For example, with files [A, B] where only B has old content, A goes to newFiles and B is
		// adjusted. A null old content means the file was not in the previous view, so there are
		// no positions to move.
		for (int i = 0; i < files.size(); i++) {
			TokenElementInfo oldContent = oldContents.get(i);
			if (oldContent == null) {
				newFiles.add(files.get(i));
				continue;
			}

			TokenElementInfo newElementInfo = newContents.get(i);
			String uniformPath = files.get(i);
			// A path with old content but no new content fails this assertion, and because the
			// error propagates, no results of this partition are persisted.
			CCSMAssert.isNotNull(newElementInfo, "File from delta is missing: " + uniformPath);

			updateExternalResultsForElement(resultsPartition, uniformPath, oldContent,
					existingFindings.get(i), existingLineCoverageInfos.get(i), existingProbeCoverageInfos.get(i),
					existingDependencyInfos.get(i), newElementInfo, allUpdatedFindings,
					allUpdatedLineCoverageInfos, allUpdatedProbeCoverageInfos, allUpdatedDependencyInfos);
		}

		// Files without old content are handled together after the loop, so the external result
		// index is read in a single batch.
		extractExternalAnalysisResultsForNewFiles(resultsPartition, newFiles, allUpdatedFindings,
				allUpdatedLineCoverageInfos, allUpdatedProbeCoverageInfos, allUpdatedDependencyInfos);

		// Writing happens only after every file is processed, so a failure inside the loop leaves
		// the indexes of this partition unchanged.
		persistResults(resultsPartition, allUpdatedFindings, allUpdatedLineCoverageInfos,
				allUpdatedProbeCoverageInfos, allUpdatedDependencyInfos);
	}

	/**
	 * Files without old content have no results to adjust. For these, the results stored in the
	 * external analysis result index are taken over as they are.
	 */
	private void extractExternalAnalysisResultsForNewFiles(String resultsPartition, List<String> newFiles,
			PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) throws StorageException {
		// Returning early avoids an index read when every changed file already had old content.
		if (newFiles.isEmpty()) {
			return;
		}

		// The returned list is aligned with newFiles, so element i holds the results stored for
		// newFiles.get(i).
		List<ExternalAnalysisResults> existingResultsByFile = externalAnalysisResultIndex
				.getAnalysisResults(resultsPartition, newFiles);

		for (int i = 0; i < newFiles.size(); i++) {
			ExternalAnalysisResults existingResults = existingResultsByFile.get(i);
			// A file with null or empty results adds no pairs.
			if (existingResults == null || existingResults.isEmpty()) {
				continue;
			}

			// Each result of a type adds its own pair, so a path can appear several times in one
			// list. Finding data is copied into a new ArrayList to match the list type the
			// PairList holds.
			for (ExternalAnalysisResultFindings existingResult : existingResults
					.getByType(ExternalAnalysisResultFindings.class)) {
				allUpdatedFindings.add(newFiles.get(i), new ArrayList<>(existingResult.getData()));
			}
			for (ExternalAnalysisResultLineCoverage existingResult : existingResults
					.getByType(ExternalAnalysisResultLineCoverage.class)) {
				allUpdatedLineCoverageInfos.add(newFiles.get(i), existingResult.getData());
			}
			for (ExternalAnalysisResultProbeCoverage existingResult : existingResults
					.getByType(ExternalAnalysisResultProbeCoverage.class)) {
				allUpdatedProbeCoverageInfos.add(newFiles.get(i), existingResult.getData());
			}
			for (ExternalAnalysisResultDependencyInfo existingResult : existingResults
					.getByType(ExternalAnalysisResultDependencyInfo.class)) {
				allUpdatedDependencyInfos.add(newFiles.get(i), existingResult.getData());
			}
		}
	}

	/**
	 * Updates all external analysis results for a single file in a given partition.
	 */
	private void updateExternalResultsForElement(
			String partition, String uniformPath,
			TokenElementInfo oldContent,
			ArrayList<IndexFinding> oldFindings,
			LineCoverageInfo oldLineCoverage,
			ProbeCoverageInfo oldProbeCoverage,
			ExternalDependencyInfo oldDependencies,
			TokenElementInfo newElementInfo, PairList<String,
			ArrayList<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos) {
		// One adjuster built from the old and new text is shared by findings, dependencies and
		// both coverage kinds, so all of them are shifted by the same mapping.
		LocationAdjuster locationAdjuster = new LocationAdjuster(oldContent.getText(),
				newElementInfo.getText());

		// Without stored findings no pair is added, and the findings index is not written for this
		// path.
		if (oldFindings != null && !oldFindings.isEmpty()) {
			ArrayList<IndexFinding> adjustedFindings = IndexFindingUtils.adjustFindingLocations(
					locationAdjuster, oldFindings, getLogger());
			// The moved findings are then filtered against the new content's filter deletions,
			// with the new text length also passed in.
			ArrayList<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(
					adjustedFindings, newElementInfo.getFilterDeletions(), newElementInfo.getText()
							.length());
			allUpdatedFindings.add(uniformPath, filteredFindings);
		}

		// Each helper checks its own old value for null and adds a pair only when it has something
		// to write.
		updateDependenciesForElement(uniformPath, oldDependencies, allUpdatedDependencyInfos,
				locationAdjuster);
		updateLineCoverageForElement(partition, uniformPath, oldLineCoverage,
				allUpdatedLineCoverageInfos, locationAdjuster);
		updateProbeCoverageForElement(partition, uniformPath, oldProbeCoverage, newElementInfo,
				allUpdatedProbeCoverageInfos, locationAdjuster);
	}

	/**
	 * Updates external dependencies for a single file.
	 */
	private static void updateDependenciesForElement(String uniformPath,
			ExternalDependencyInfo oldDependencies,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos,
			LocationAdjuster locationAdjuster) {
		// Without stored dependencies nothing is added for this path.
		if (oldDependencies != null) {
			for (ExternalDependencyInfo.Dependency dependency : oldDependencies.getDependencies()) {
				// The locations are copied first because the live list is cleared and refilled in
				// place. The dependency object read from the index is changed and then stored
				// again as it is.
				List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
				dependency.getLocations().clear();
				for (TextRegionLocation location : locations) {
					dependency.getLocations().add(locationAdjuster.adjustLocation(location));
				}
			}
			allUpdatedDependencyInfos.add(uniformPath, oldDependencies);
		}
	}

	/**
	 * Updates line-coverage for a single file.
	 */
	private void updateLineCoverageForElement(String partition, String uniformPath,
			LineCoverageInfo oldLineCoverage,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			LocationAdjuster locationAdjuster) {
		if (oldLineCoverage != null) {
			// The message shows the stored timestamp both as a raw number and as a Date. It is
			// logged and is also passed on to the coverage adjustment.
			String jobInfo = "Updating line coverage in partition '" + partition + "' with timestamp "
					+ oldLineCoverage.getTimestamp() + " ("
					+ new Date(oldLineCoverage.getTimestamp()) + ") for " + uniformPath;
			getLogger().info(jobInfo);
			allUpdatedLineCoverageInfos.add(uniformPath, TestCoverageUtils.adjustCoverageInfo(
					oldLineCoverage, locationAdjuster, getLogger(), jobInfo));
		}
	}

	/** Synchronizes probe-based coverage info. */
	private void updateProbeCoverageForElement(String partition, String uniformPath,
			ProbeCoverageInfo oldProbeCoverage,
			TokenElementInfo newElementInfo,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			LocationAdjuster locationAdjuster) {
		// Probe coverage is written only for C++ files and only when the MC/DC metric exists;
		// otherwise this file gets no probe pair.
		if (newElementInfo.getLanguage() != ELanguage.CPP || !shouldUpdateProbeCoverage) {
			return;
		}
		if (oldProbeCoverage != null) {
			String jobInfo = "Updating probe coverage in partition " + partition + " for " + uniformPath;
			getLogger().info(jobInfo);
			// The stored probe coverage is adjusted in place, and that same object is added.
			TestCoverageUtils.adjustProbeBasedCoverage(oldProbeCoverage, locationAdjuster, getLogger(),
					jobInfo);
			allUpdatedProbeCoverageInfos.add(uniformPath, oldProbeCoverage);
		} else {
			// When no probe coverage is stored, the coverable probes are computed from the new
			// content. A null result, meaning analysis failed, adds nothing.
			ProbeCoverageInfo coverableProbeCoverage = createCoverableProbeCoverageInfo(newElementInfo);
			if (coverableProbeCoverage != null) {
				allUpdatedProbeCoverageInfos.add(uniformPath, coverableProbeCoverage);
			}
		}
	}

	/** Computes the coverable probe information for the file, or null if that fails. */
	private ProbeCoverageInfo createCoverableProbeCoverageInfo(TokenElementInfo newElementInfo) {
		// A fresh analyzer is created for each file.
		McDcCoverableAnalyzer analyzer = new McDcCoverableAnalyzer();
		try {
			return analyzer.analyze(newElementInfo);
		} catch (SolmeRioException e) {
			getLogger().error("Error computing coverable information for " + newElementInfo, e);
			return null;
		}
	}

	/**
	 * Persists the computed external analysis results, including the removal of old files.
	 */
	private void persistResults(String resultsPartition,
			PairList<String, ArrayList<IndexFinding>> allUpdatedFindings,
			PairList<String, LineCoverageInfo> allUpdatedLineCoverageInfos,
			PairList<String, ProbeCoverageInfo> allUpdatedProbeCoverageInfos,
			PairList<String, ExternalDependencyInfo> allUpdatedDependencyInfos)
			throws StorageException {
		// This must match the prefix used when the findings were read, or the updated findings
		// would land in a different partition.
		String findingsPartition = "external:" + resultsPartition;
		// Each write is skipped when its list is empty, so an index with no changed entries is not
		// called.
		if (!allUpdatedFindings.isEmpty()) {
			findingsIndex.setFindings(findingsPartition,
					allUpdatedFindings, findingsSchema);
		}
		if (!allUpdatedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(resultsPartition, allUpdatedLineCoverageInfos);
		}
		if (!allUpdatedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(resultsPartition, allUpdatedProbeCoverageInfos);
		}
		if (!allUpdatedDependencyInfos.isEmpty()) {
			dependencyIndex.setDependencyInfos(resultsPartition, allUpdatedDependencyInfos);
		}

		// Deleted paths come from the shared content delta, so the same paths are removed from all
		// four indexes of every partition, after the writes above.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
			findingsIndex.removeFindings(findingsPartition, deletedKeysAsStrings);
			lineCoverageIndex.removeCoverageInfos(resultsPartition, deletedKeysAsStrings);
			probeCoverageIndex.removeCoverageInfos(resultsPartition, deletedKeysAsStrings);
			dependencyIndex.removeDependencyInfos(resultsPartition, deletedKeysAsStrings);
		}
	}
}
