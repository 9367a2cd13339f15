package com.melnevo.index.testgap;

import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Synchronizes the {@link MethodLastTestedIndex} by adding and modifying test
 * information based on the uploaded line coverage data.
 */
public class MethodLastTestedSynchronizer implements ISolmeRioParameterObject {

	/** Test info processor parameters. */
	private final TestInfoProcessorParameters parameters;

	/** Index with delta information for the test gap. */
	@ASolmeRioFieldParameter(parameter = "test-delta", attribute = "rw-index", description = "Index storing delta for method changes and test execution.")
	public TestCoverageDeltaIndex deltaIndex;

	/** Index containing all methods that have been executed at least once. */
	@ASolmeRioFieldParameter(parameter = "executed-methods", attribute = "rw-index", description = "Index storing all executed methods.")
	public ExecutedMethodIndex executedMethodIndex;

	/**
	 * Index containing all methods that were executed for the first time in this
	 * commit. Helps identifying methods that just had their first execution
	 * compared to all methods that were ever executed.
	 */
	@ASolmeRioFieldParameter(parameter = "newly-covered-methods", attribute = "rw-index", description = "Index storing all newly covered methods.")
	public NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/** Index only needed to get the parsed content of files. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** Index storing aggregated coverage. */
	private LineCoverageIndex coverageIndex;

	/** Delta index containing the files affected by line coverage uploads. */
	private KeyDelta coverageDelta;

	/**
	 * The partitions and paths that were covered in this coverage upload. Used
	 * to update the {@link TestCoverageDeltaIndex}.
	 */
	private final List<PartitionAndPath> coveredPartitionsAndPaths = new ArrayList<>();

	/**
	 * The methods that were executed by tests at this timestamp. Used to update
	 * the {@link ExecutedMethodIndex}.
	 */
	private final List<AssociatedMethodInfo> executedMethods = new ArrayList<>();

	/** The {@link AccessKey}s and timestamps of all touched methods. */
	private final PairList<MethodLastTestedIndex.AccessKey, Long> updatedTestInfoData = new PairList<>();

	/**
	 * The methods that were first covered in the current commit. Stored by
	 * partition to update the {@link NewlyCoveredMethodsIndex} more
	 * efficiently.
	 */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();

	/** Sets the coverage index and its delta. */
	@ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The coverage index.") LineCoverageIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		coverageIndex = newIndex;
		coverageDelta = delta;
	}

	/**
	 * Creates a new {@link MethodLastTestedSynchronizer} using the given
	 * parameters.
	 */
	public MethodLastTestedSynchronizer(TestInfoProcessorParameters parameters) {
		this.parameters = parameters;
	}

	/** Executes the synchronization process. */
	public void process() throws SolmeRioException {
		// Deleted keys are handled before the early return below, so an upload that only removes
		// coverage still rewrites the affected methods' timestamps.
		updateDeletedEntries();
		List<String> changedFiles = coverageDelta.getAddedOrChangedKeysAsStrings();
		// With no added or changed files there is nothing to persist, so the delta,
		// executed-method and newly-covered indexes are left untouched for this commit.
		if (changedFiles.isEmpty()) {
			return;
		}

		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
				.getCoverageInfosRaw(new ArrayList<>(PartitionIndexBase.filterKeys(changedFiles)));
		// Only coverage stamped with this commit's timestamp counts as a test run here; older
		// aggregated coverage for the same file is skipped. The filtered list keeps one index
		// order that all later lists follow.
		List<Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils
				.filter(coverageInfosByPartitionAndPath.entrySet(), entry -> entry.getValue()
						.getTimestamp() == parameters.commit.getTimestamp());
		List<String> uniformPaths = CollectionUtils.map(relevantEntries,
				entry -> entry.getKey().getUniformPath());
		// The containers and token infos are fetched in the same order as uniformPaths, so entry i
		// of each list belongs to relevantEntries.get(i). Any filtering or reordering must be
		// applied to all of them together.
		List<MethodInfoContainer> containers = parameters.getMethodInfoIndex()
				.getValues(uniformPaths);
		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(uniformPaths);

		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils
				.map(relevantEntries, Entry::getKey);
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
				relevantPartitionsAndPaths, containers);

		for (int i = 0; i < relevantEntries.size(); i++) {
			Entry<PartitionAndPath, LineCoverageInfo> entry = relevantEntries.get(i);
			MethodInfoContainer container = containers.get(i);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(i);
			// Files without method info are skipped. A file that has methods but no content entry
			// fails the assertion, because its regions cannot be mapped to lines.
			if (container != null) {
				CCSMAssert.isNotNull(tokenElementInfo,
						"The file for which coverage was uploaded does not exist.");
				processCoverageForFile(entry.getKey().getPartition(),
						entry.getKey().getUniformPath(), container, entry.getValue(),
						tokenElementInfo, lastCoverageTimestamps);
			}
		}
		// This gets the unfiltered map, so the delta index is written whenever any coverage was
		// read, even if no entry matched this commit's timestamp.
		persistResults(coverageInfosByPartitionAndPath);
	}

	/**
	 * Updates the {@link MethodLastTestedIndex} according to deleted entries.
	 */
	private void updateDeletedEntries() throws StorageException {
		List<String> deletedKeys = coverageDelta.getDeletedKeysAsStrings();
		if (deletedKeys.isEmpty()) {
			return;
		}
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(deletedKeys,
				key -> new PartitionAndPath(PartitionIndexBase.splitKey(key)));
		List<String> uniformPaths = CollectionUtils.map(partitionAndPaths,
				partitionAndPath -> partitionAndPath.getUniformPath());
		List<MethodInfoContainer> containers = parameters.getMethodInfoIndex()
				.getValues(uniformPaths);
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
				partitionAndPaths, containers);
		PairList<MethodLastTestedIndex.AccessKey, Long> updatedEntries = new PairList<>();
		for (Entry<Pair<String, MethodLocation>, Long> entry : lastCoverageTimestamps
				.entrySet()) {
			Pair<String, MethodLocation> key = entry.getKey();
			MethodLocation methodId = key.getSecond();
			updatedEntries.add(
					new MethodLastTestedIndex.AccessKey(key.getFirst(), methodId.getUniformPath(),
							methodId.getRegion()),
					entry.getValue());
		}
		// Deleted coverage only carries the previously known timestamps forward into the new
		// index. No method is marked as tested at this commit.
		parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0);
	}

	/**
	 * Returns the timestamps of the latest coverage per method affected by this
	 * coverage processing upload.
	 */
	private Map<Pair<String, MethodLocation>, Long> getLastCoverageTimestamps(
			List<PartitionAndPath> relevantPartitionsAndPaths, List<MethodInfoContainer> containers)
			throws StorageException {
		List<String> partitions = CollectionUtils.mapDistinct(relevantPartitionsAndPaths,
				PartitionAndPath::getPartition);
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = buildRelevantPathsAndRegionsList(
				relevantPartitionsAndPaths, containers);

		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = new HashMap<>();
		// Old index i is paired with the partition-to-last-update map at the same position i, so
		// both arrays must stay aligned.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().length; i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes()[i];
			List<AssociatedMethodTimestamp> lastChangeTimestampsInIndex = oldTestInfoIndex
					.getTestInfosForPartitionsAndPathsAndRegions(partitions, uniformPathsAndRegions,
							parameters.getOldPartitionToLastUpdateMap(i));
			for (AssociatedMethodTimestamp lastChange : lastChangeTimestampsInIndex) {
				MethodLocation methodId = new MethodLocation(lastChange.getUniformPath(),
						lastChange.getAssociatedRegion());
				Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), methodId);
				// A method found in several old indexes, for example from several parents, keeps
				// the latest timestamp. For example, 100 and 250 give 250.
				lastCoverageTimestamps.merge(key, lastChange.getTimestamp(), Math::max);
			}
		}
		return lastCoverageTimestamps;
	}

	/** Creates a list of uniform paths and regions from the given inputs. */
	private static PairList<String, OffsetBasedRegion> buildRelevantPathsAndRegionsList(
			List<PartitionAndPath> relevantPartitionsAndPaths,
			List<MethodInfoContainer> containers) {
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = new PairList<>();
		// The containers list is indexed in parallel with the paths, and a null container adds no
		// regions for its path.
		for (int i = 0; i < relevantPartitionsAndPaths.size(); i++) {
			String uniformPath = relevantPartitionsAndPaths.get(i).getUniformPath();
			MethodInfoContainer container = containers.get(i);
			if (container != null) {
				for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
					uniformPathsAndRegions.add(uniformPath, entry.getKey());
				}
			}
		}
		return uniformPathsAndRegions;
	}

	/**
	 * Processes the coverage info for the given file. Updates
	 * {@link #coveredPartitionsAndPaths}, {@link #executedMethods},
	 * {@link #updatedTestInfoData} and {@link #newlyCoveredMethodsByPartition}
	 * for the given file.
	 */
	private void processCoverageForFile(String partition, String uniformPath,
			MethodInfoContainer container, LineCoverageInfo coverageInfo,
			TokenElementInfo tokenElementInfo,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		boolean coveredAtLeastOneMethod = false;
		// Method regions are offsets in filtered text, but coverage lines refer to the raw text.
		// The transformer undoes the filter deletions before the offsets are converted to raw line
		// numbers.
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(
				tokenElementInfo.getText());
		for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			LineBasedRegion lineBasedRegion = getFilteredLineRegion(offsetTransformer,
					rawLineOffsetConverter, region);
			// This runs again for every method of the same file. It must leave coverageInfo stable
			// when repeated, because the same object is mutated each time.
			correctLineCoverage(coverageInfo, tokenElementInfo);
			// A fresh stream is built on every iteration because noneMatch consumes it.
			Stream<Integer> coveredLines = getCoveredLines(coverageInfo);
			// If none of the method's lines are covered, it keeps its previous timestamp if one is
			// known. Otherwise it gets no entry.
			if (coveredLines.noneMatch(lineBasedRegion::containsPosition)) {
				addUpdatedTestInfoData(partition, uniformPath, region,
						getLastTestTimestamp(partition, uniformPath, lastCoverageTimestamps, region));
				continue;
			}
			executedMethods.add(new AssociatedMethodInfo(uniformPath, region, entry.getValue()));
			addUpdatedTestInfoData(partition, uniformPath, region,
					Optional.of(parameters.commit.getTimestamp()));
			// This must run with lastCoverageTimestamps from the old indexes, before this commit's
			// timestamp is persisted. Otherwise every covered method would look previously tested.
			updateNewlyCoveredMethods(partition, uniformPath, lastCoverageTimestamps, entry, region);
			coveredAtLeastOneMethod = true;
		}
		if (coveredAtLeastOneMethod) {
			// A file is only reported as covered if at least one of its methods contains a covered
			// line. Coverage that falls only outside methods does not count.
			coveredPartitionsAndPaths.add(new PartitionAndPath(partition, uniformPath));
		}
	}

	private static Optional<Long> getLastTestTimestamp(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps,
			OffsetBasedRegion region) {
		return Optional.ofNullable(lastCoverageTimestamps
				.get(new Pair<>(partition, new MethodLocation(uniformPath, region))));
	}

	/**
	 * Adds the given updated timestamp associated with the partition, path and
	 * location to {@link #updatedTestInfoData}. Ignores elements with a
	 * timestamp of {@link Optional#empty()}.
	 */
	private void addUpdatedTestInfoData(String partition, String uniformPath, OffsetBasedRegion region,
			Optional<Long> timestamp) {
		timestamp.ifPresent(updatedTimestamp -> updatedTestInfoData.add(
				new MethodLastTestedIndex.AccessKey(partition, uniformPath, region),
				updatedTimestamp));
	}

	/**
	 * Mutates the given coverage info so that its line number reference frames
	 * matches those of the {@link TokenElementInfo}.
	 */
	private static void correctLineCoverage(LineCoverageInfo coverageInfo,
			TokenElementInfo tokenElementInfo) {
		CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo,
				tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens(), true);
	}

	/**
	 * Adds the method in the given region in the given partition and file with
	 * the given uniform path to {@link #newlyCoveredMethodsByPartition} if
	 * necessary.
	 */
	private void updateNewlyCoveredMethods(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps,
			Entry<OffsetBasedRegion, MethodInfo> entry, OffsetBasedRegion region) {
		if (isNewlyCovered(partition, uniformPath, region, entry.getValue(),
				lastCoverageTimestamps)) {
			newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
			newlyCoveredMethodsByPartition.get(partition)
					.add(new MethodLocation(uniformPath, region));
		}
	}

	/** Returns the fully and partially covered lines of the given coverage info. */
	private static Stream<Integer> getCoveredLines(LineCoverageInfo coverageInfo) {
		return Stream.concat(coverageInfo.getFullyCoveredLines().stream(),
				coverageInfo.getPartiallyCoveredLines().stream());
	}

	/**
	 * Converts the given offset-based region into a {@link LineBasedRegion}
	 * using the transformer and converter. The region is filtered by the rules
	 * supported by {@link StringOffsetTransformer}.
	 */
	private static LineBasedRegion getFilteredLineRegion(StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, SimpleRegion region) {
		// Both ends are mapped separately, so a region spanning filtered-out text still maps to
		// the full raw line span, for example lines 10 to 25.
		int unfiltertedStart = offsetTransformer.getUnfilteredOffset(region.getStart());
		int lineStart = rawLineOffsetConverter.getLine(unfiltertedStart);
		int unfiltertedEnd = offsetTransformer.getUnfilteredOffset(region.getEnd());
		int lineEnd = rawLineOffsetConverter.getLine(unfiltertedEnd);
		return new LineBasedRegion(lineStart, lineEnd);
	}

	/**
	 * Stores the collected results from {@link #processCoverageForFile(String, String,
	 * MethodInfoContainer, LineCoverageInfo, TokenElementInfo, Map)} in the respective
	 * indices.
	 */
	private void persistResults(
			Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath)
			throws StorageException {
		if (!coverageInfosByPartitionAndPath.isEmpty()) {
			// This may pass an empty list when coverage was read but no method was hit.
			deltaIndex.addCoveredFiles(parameters.commit, coveredPartitionsAndPaths);
		}
		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(parameters.commit, executedMethods);
		}
		if (!updatedTestInfoData.isEmpty()) {
			// All touched methods are written in one batch, including untouched methods whose old
			// timestamp is carried forward.
			parameters.getNewLastTestedIndex()
					.setLastTestedTimestamps(updatedTestInfoData, parameters.commit.getTimestamp());
		}
		for (Entry<String, List<MethodLocation>> methodInfoInPartition : newlyCoveredMethodsByPartition
				.entrySet()) {
			newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(parameters.commit,
					methodInfoInPartition.getKey(), methodInfoInPartition.getValue());
		}
	}

	/**
	 * Returns whether the method at the position specified by the other
	 * parameters has not been tested so far or has been modified since it was
	 * last tested. This is done by comparing the method's change timestamp with
	 * its last test timestamp. Returns {@code true} if no last test timestamp
	 * is known.
	 */
	private static boolean isNewlyCovered(String partition, String uniformPath,
			OffsetBasedRegion region, MethodInfo methodInfo,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		Optional<Long> lastTestTimestamp = getLastTestTimestamp(partition, uniformPath,
				lastCoverageTimestamps, region);
		// A method counts as newly covered when it was never tested before, or when it changed
		// strictly after its last test. Equal timestamps mean it is not new.
		return !lastTestTimestamp.isPresent()
				|| methodInfo.getLastChangedTimestamp() > lastTestTimestamp.get();
	}
}
