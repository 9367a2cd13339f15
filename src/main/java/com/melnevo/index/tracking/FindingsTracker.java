/*
 * Tracks findings from one commit to the next and records how they churned. process() gathers this
 * commit's changed plain and derived findings for the affected uniform paths and loads the
 * previously tracked findings for the same paths. Baseline findings whose partitions were
 * untouched are set aside and persisted unchanged. The rest are matched against the changed
 * findings, first with the first parent and then, for merges, against each further parent's
 * tracked findings. Matched findings keep their baseline ID and birth commit, new ones get IDs
 * from the ID manager, and everything is written to the tracked, by-ID, churn, metrics and
 * blacklist-related indexes. The setters and init() fill the instance fields that every later step
 * reads, so init() must run first in process().
 */
package com.melnevo.index.tracking;

import com.google.common.base.Functions;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.algorithm.FindingsTrackingAlgorithm;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexBase;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Tracks findings.
 */
@ASolmeRioProcessor(description = "Tracks findings over multiple revisions.")
public class FindingsTracker extends SolmeRioProcessorBase {

	/** Time stamp of the branch's tip. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** History of all elements. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index")
	public ElementHistoryIndex historyIndex;

	/** The finding change list index for persisting this tracked findings result. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "rw-index")
	public FindingChurnListIndex findingChurnListIndex;

	/** The finding churn count index for persisting the branch's aggregated history. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-count", attribute = "rw-index")
	public FindingChurnCountIndex findingChurnCountIndex;

	/** Index of code change history. */
	@ASolmeRioFieldParameter(parameter = "code-change", attribute = "r-index")
	public CodeChangeIndex codeChangeIndex;

	/** Index of all commit descriptors. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Index containing all finding count metrics. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;

	/** Findings of the commit we are going to track. */
	private FindingsIndex plainFindingsIndex;

	/** Derived findings for the changed commit. */
	private DerivedFindingsIndex derivedFindingsIndex;

	/** Changes to the plain findings index in this commit. */
	private KeyDelta plainFindingsDelta;

	/** Changes to the derived findings index in this commit. */
	private KeyDelta derivedFindingsDelta;

	/**
	 * Added or changed finding keys based on {@link #derivedFindingsIndex} and {@link #plainFindingsIndex} combined.
	 */
	private Set<String> allAddedFindingsKeys;

	/**
	 * Deleted finding keys based on {@link #derivedFindingsIndex} and {@link #plainFindingsIndex} combined.
	 */
	private Set<String> allDeletedFindingsKeys;

	/** Updated tracked findings from this processor. */
	private TrackedFindingsIndex trackedFindingsIndex;

	/** List of parent tracked findings indexes. */
	private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

	/**
	 * This index contains all tracked findings by ID. It is used for tracking findings occurring on a branch and
	 * analyzing them on the main branch in order to establish whether they are new or merely existing findings that
	 * were added to the main branch.
	 */
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Used to get a handle on previous tracking indexes in order to look up removed findings by ID. */
	private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

	/** Content of commit changed in a revision compared to its predecessor. */
	private TokenElementIndex changedContentIndex;

	/** Content of parent commit. */
	private TokenElementIndex baselineContentIndex;

	/** The indexes of content for all parents of this processor. */
	private List<TokenElementIndex> baselineContentIndexes;

	/** Finding blacklist. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "rw-index")
	public FindingBlacklistIndex blacklistIndex;

	/** Setter. */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1)
	public void setFindings(@ASolmeRioAttribute(name = "r-index") FindingsIndex findingsIndex,
							@ASolmeRioAttribute(name = "delta") KeyDelta findingsChanges) {
		plainFindingsIndex = findingsIndex;
		plainFindingsDelta = findingsChanges;
	}

	/** Setter. */
	@ASolmeRioParameter(name = "derived-findings", minOccurrences = 1, maxOccurrences = 1)
	public void setDerivedFindings(@ASolmeRioAttribute(name = "r-index") DerivedFindingsIndex derivedFindingsIndex,
								   @ASolmeRioAttribute(name = "delta") KeyDelta findingsChanges) {
		this.derivedFindingsIndex = derivedFindingsIndex;
		this.derivedFindingsDelta = findingsChanges;
	}

	/** Setter. */
	@ASolmeRioParameter(name = "tracked-findings", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings index.")
	public void setTrackedFindingsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The tracked findings index.") TrackedFindingsIndex trackedFindingsIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings indexes.") TrackedFindingsIndex[] previousTrackedFindingsIndexes) {
		this.trackedFindingsIndex = trackedFindingsIndex;
		// The array order matters: entry 0 is treated as the first parent, and merge tracking
		// walks entries from 1 upward.
		this.previousTrackedFindingsIndexes = Arrays.asList(previousTrackedFindingsIndexes);
	}

	/** Setter. */
	@ASolmeRioParameter(name = "tracked-findings-by-id", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings by ID index.")
	public void setTrackedFindingsByIdIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The index to store the tracked findings accessible via their ID.") TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings by ID indexes.") TrackedFindingsByIdIndex[] previousTrackedFindingsByIdIndexes) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.previousTrackedFindingsByIdIndexes = Arrays.asList(previousTrackedFindingsByIdIndexes);
	}

	/** Setter. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndex(@ASolmeRioAttribute(name = "r-index") TokenElementIndex changedContentIndex,
								@ASolmeRioAttribute(name = "r-all-parent-indexes") TokenElementIndex[] baselineContentIndexes) {
		this.changedContentIndex = changedContentIndex;
		this.baselineContentIndexes = Arrays.asList(baselineContentIndexes);
		// With no parent indexes, for example on a first commit, the changed content doubles as
		// the baseline, so the tracking algorithm compares the commit with itself.
		if (this.baselineContentIndexes.isEmpty()) {
			this.baselineContentIndex = changedContentIndex;
		} else {
			// Only the first parent serves as the regular baseline; further parents are used only
			// by merge tracking through baselineContentIndexes.
			this.baselineContentIndex = this.baselineContentIndexes.get(0);
		}
	}

	/**
	 * The manager is created once per processor instance and re-initialised in every init() call
	 * with the default branch name before it hands out temporary or final IDs.
	 */
	@ASolmeRioParameterObject
	public final FindingIdManager idManager = new FindingIdManager();

	/**
	 * Initializes internal state for a new {@link FindingsTracker#process()} call.
	 */
	private void init() throws StorageException {
		idManager.init(commitDescriptorIndex.getDefaultBranchName());

		// Added or changed keys from both deltas are merged here so later steps can query both
		// indexes and both baselines with one key set; keys are split into partition and uniform
		// path with PartitionIndexBase.
		allAddedFindingsKeys = CollectionUtils.unionSet(plainFindingsDelta.getAddedOrChangedKeysAsStrings(),
				derivedFindingsDelta.getAddedOrChangedKeysAsStrings());
		allDeletedFindingsKeys = CollectionUtils.unionSet(plainFindingsDelta.getDeletedKeysAsStrings(),
				derivedFindingsDelta.getDeletedKeysAsStrings());
	}

	/**
	 * Executes the processor.
	 */
	@Override
	public Void process() throws SolmeRioException {
		// Every key set and the ID manager used below are prepared here; the fields are unset
		// before this call.
		init();

		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = createChangedFindingsForUniformPathMap();

		SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath = fetchBaselineFindingsForUniformPath();

		// These baseline findings belong to paths with changes but to partitions that had none, so
		// they are persisted as they are instead of being tracked.
		SetMap<UniformPath, TrackedFinding> unchangedFindingsForUniformPath = filterUnchangedPartitionsForUniformPath(
				baselineFindingsForUniformPath);

		// Baseline findings of unchanged partitions are not tracked; they are
		// persisted as they are
		for (UniformPath uniformPath : unchangedFindingsForUniformPath.getKeys()) {
			// The set returned for each path is narrowed in place, so baselineFindings read below
			// contains only findings from changed partitions.
			baselineFindingsForUniformPath.getCollection(uniformPath)
					.removeAll(unchangedFindingsForUniformPath.getCollection(uniformPath));
		}

		Collection<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getValues();
		Collection<TrackedFinding> changedFindings = changedFindingsForUniformPath.getValues();

		FindingsTrackingAlgorithm trackingAlgorithm = createTrackingAlgorithm();

		// Each pair holds a baseline finding first and the matching changed finding second.
		PairList<TrackedFinding, TrackedFinding> tracked = trackingAlgorithm.performTracking(baselineFindings,
				changedFindings);
		// The matched baseline findings take the new location and analysis timestamp before they
		// are stored under the changed finding's ID.
		synchronizeLocationAndTimestamp(tracked);
		// Changed findings not matched to any baseline finding count as added; they still carry
		// the temporary IDs given during conversion.
		List<TrackedFinding> addedFindings = findingsDifference(changedFindings, tracked.extractSecondList());

		List<TrackedFinding> removedFindings = findingsDifference(baselineFindings, tracked.extractFirstList());

		// Removed findings get this commit as death commit here; merge tracking may later replace
		// it with the death commit found on another parent.
		removedFindings.forEach(finding -> finding.setDeathCommit(commit));

		// The matched baseline findings are passed so the churn list can tell which of them lie in
		// changed code.
		FindingChurnList churnList = createChurnList(tracked.extractFirstList(), addedFindings, removedFindings);

		// Merge tracking ignores branch findings whose IDs are already in this baseline, since
		// those are already covered by the regular tracking.
		Set<String> knownIdsOnMainBranch = CollectionUtils.mapToSet(baselineFindings, TrackedFinding::getId);
		PairList<TrackedFinding, TrackedFinding> trackedOverMerge = performMergeTracking(changedFindingsForUniformPath,
				churnList, knownIdsOnMainBranch);

		// IDs are settled only after merge tracking, because the churn list by then knows which
		// added findings were carried in from a merged branch.
		idManager.determineIds(churnList.getAddedFindings(), churnList.getFindingsAddedInBranch(),
				trackingAlgorithm.getChangedElements(), commit, trackedFindingsByIdIndex, blacklistIndex);

		// Keys are the changed findings' IDs; a changed ID matched in both regular and merge
		// tracking makes Collectors.toMap throw IllegalStateException.
		Map<String, TrackedFinding> baselineFindingForChangedId = createBaselineFindingForChangedIdMap(tracked,
				trackedOverMerge);

		SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = integrateTrackingInformation(
				changedFindingsForUniformPath, baselineFindingForChangedId);

		// The map's keys are the IDs removed from the by-ID index before the carried-over findings
		// are written back under their baseline IDs.
		persistResults(baselineFindingForChangedId.keySet(), churnList, updatedChangedFindingsForUniformPath,
				unchangedFindingsForUniformPath, trackingAlgorithm.getChangedElements());

		return null;
	}

	/**
	 * Set difference by ID, keeping the order of baseFindings; for example base IDs [1, 2, 3]
	 * minus findings with IDs [2] gives the findings with IDs 1 and 3.
	 */
	private static List<TrackedFinding> findingsDifference(Collection<TrackedFinding> baseFindings,
														   Collection<TrackedFinding> findingsToRemove) {
		Set<String> idsToRemove = new HashSet<>(CollectionUtils.map(findingsToRemove, TrackedFinding::getId));
		return CollectionUtils.filter(baseFindings, finding -> !idsToRemove.contains(finding.getId()));
	}

	private FindingsTrackingAlgorithm createTrackingAlgorithm() {
		ISolmeRioProcessorInfo processorInfo = getProcessorInfo();
		return FindingsTrackingAlgorithm.createTrackingAlgorithm(commit, changedContentIndex, baselineContentIndex,
				historyIndex, processorInfo.getProfilingMonitor(), processorInfo.getLogger());
	}

	private FindingsTrackingAlgorithm createMergeTrackingAlgorithm(int branchIndex) throws AssertionError {
		// branchIndex selects the parent content index, so it must be below the number of parents.
		CCSMAssert.isTrue(baselineContentIndexes.size() > branchIndex, "Received invalid branch index");
		ISolmeRioProcessorInfo processorInfo = getProcessorInfo();
		return FindingsTrackingAlgorithm.createMergeTrackingAlgorithm(commit, changedContentIndex,
				baselineContentIndexes.get(branchIndex), historyIndex, processorInfo.getProfilingMonitor(),
				processorInfo.getLogger());
	}

	/**
	 * Computes the changed plain and derived findings and attaches the locations of derived findings as siblings to
	 * their origin findings.
	 */
	private SetMap<UniformPath, TrackedFinding> createChangedFindingsForUniformPathMap() throws StorageException {
		// Plain findings are built first with no grouping map, so no sibling locations are
		// attached to them at this step.
		SetMap<UniformPath, TrackedFinding> changedPlainFindings = computeChangedFindingsForUniformPath(
				plainFindingsIndex, plainFindingsDelta, null);

		// Plain findings are grouped by partition, type ID and location so derived findings can
		// find their origins by the same composite key.
		Map<String, List<TrackedFinding>> groupedPlainFindings = changedPlainFindings.getValues().stream().collect(
				Collectors.groupingBy(FindingsTracker::makeGroupingKey, Collectors.toList()));

		// While converting derived findings, their locations are attached as sibling locations to
		// the plain findings grouped above.
		SetMap<UniformPath, TrackedFinding> changedDerivedFindings = computeChangedFindingsForUniformPath(
				derivedFindingsIndex, derivedFindingsDelta, groupedPlainFindings);

		return new SetMap<>(changedPlainFindings, changedDerivedFindings);
	}

	/** Fetches all tracked findings for uniform paths that have been affected by this update. */
	private SetMap<UniformPath, TrackedFinding> fetchBaselineFindingsForUniformPath() throws StorageException {
		// Both added and deleted keys count, because a path whose findings were all deleted must
		// still have its baseline findings loaded and tracked as removed.
		List<UniformPath> allUniformPaths = new ArrayList<>(
				CollectionUtils.unionSet(PartitionIndexBase.splitKeysAsUniformPaths(allAddedFindingsKeys).getValues(),
						PartitionIndexBase.splitKeysAsUniformPaths(allDeletedFindingsKeys).getValues()));

		return FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, allUniformPaths);
	}

	/** Filters findings in baselineFindingsForUniformPath whose partitions were not altered in this update. */
	private SetMap<UniformPath, TrackedFinding> filterUnchangedPartitionsForUniformPath(
			SetMap<UniformPath, TrackedFinding> baselineFindingsForUniformPath) {
		// Only return findings, whose partition was not changed in the changed index
		ListMap<String, UniformPath> uniformPathsForPartitionList = PartitionIndexBase.splitKeysAsUniformPaths(
				CollectionUtils.unionSet(allAddedFindingsKeys, allDeletedFindingsKeys));

		// Inverts the partition-to-paths map so each path lists the partitions changed for it.
		SetMap<UniformPath, String> changedPartitionsForUniformPath = new SetMap<>();

		for (String partition : uniformPathsForPartitionList.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartitionList.getCollection(partition);
			for (UniformPath uniformPath : uniformPaths) {
				changedPartitionsForUniformPath.add(uniformPath, partition);
			}
		}

		// An identity-based set keeps baseline findings distinct even when they compare equal.
		SetMap<UniformPath, TrackedFinding> findingsInUnchangedPartitionsForUniformPath = new SetMap<>(
				IdentityHashSet::new);

		for (UniformPath uniformPath : baselineFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> baselineFindings = baselineFindingsForUniformPath.getCollection(uniformPath);
			if (baselineFindings == null) {
				continue;
			}

			// Keeps only findings whose partition is not among the changed ones for that path;
			// with partition p1 changed for a path holding findings in p1 and p2, only the p2
			// findings are returned.
			List<TrackedFinding> findingsInUnchangedPartitions = CollectionUtils.filter(baselineFindings, finding ->
					!changedPartitionsForUniformPath.getCollection(uniformPath)
							.contains(finding.getFindingIndexPartition()));
			findingsInUnchangedPartitionsForUniformPath.addAll(uniformPath, findingsInUnchangedPartitions);
		}

		return findingsInUnchangedPartitionsForUniformPath;
	}

	/**
	 * Creates a churn list with the results of the most recent tracking run.
	 */
	private FindingChurnList createChurnList(List<TrackedFinding> matchedFindings, List<TrackedFinding> addedFindings,
											 List<TrackedFinding> removedFindings) throws StorageException {
		// The churn list is created per commit and filled with added and removed findings first;
		// merge tracking registers branch results on it later.
		FindingChurnList churnList = new FindingChurnList(commit);

		churnList.addAddedFindings(addedFindings);
		churnList.addRemovedFindings(removedFindings);

		// Code change information is only folded in for commits that are not merge commits
		if (!commitDescriptorIndex.getCommit(commit).isMergeCommit()) {
			churnList.addFindingsInChangedCode(codeChangeIndex
					.reduceToFindingsInChangedCode(matchedFindings, commit.getTimestamp(), getLogger()));
		}

		return churnList;
	}

	/**
	 * Copies current location and analysis timestamp to recently tracked findings.
	 */
	private static void synchronizeLocationAndTimestamp(PairList<TrackedFinding, TrackedFinding> trackedFindings) {
		// The baseline finding object itself is changed, so later reads of it see the new location
		// and timestamp.
		trackedFindings.forEach((baselineFinding, changedFinding) -> {
			baselineFinding.setLocation(changedFinding.getLocation());
			baselineFinding.setAnalysisTimestamp(changedFinding.getAnalysisTimestamp());
		});
	}

	/**
	 * Creates a map containing all tracked findings from the baseline, keyed by their updated id from the changed
	 * index.
	 */
	@SafeVarargs
	private static Map<String, TrackedFinding> createBaselineFindingForChangedIdMap(
			PairList<TrackedFinding, TrackedFinding>... trackedFindingsLists) {
		// Flattens every pair list and maps the second finding's ID to the first, baseline
		// finding.
		return Arrays.asList(trackedFindingsLists).stream().flatMap(PairList::stream).collect(
				Collectors.toMap(pair -> pair.getSecond().getId(), Pair::getFirst));
	}

	private PairList<TrackedFinding, TrackedFinding> performMergeTracking(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath, FindingChurnList churnList,
			Set<String> knownIdsOnMainBranch) throws SolmeRioException {
		PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();
		// Only paths that have changed findings are looked up in the other parents' tracked
		// indexes.
		List<UniformPath> affectedUniformPaths = new ArrayList<>(changedFindingsForUniformPath.getKeys());
		// index 0 is the first parent, which is already covered by the regular tracking, so we start at 1
		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			// Findings newly added in this commit are matched against findings that existed only
			// on this parent, so they can keep that parent's identity.
			PairList<TrackedFinding, TrackedFinding> findingsAddedInBranch = trackFindingsAddedInBranch(branchIndex,
					affectedUniformPaths, churnList.getAddedFindings(), knownIdsOnMainBranch);
			tracked.addAll(findingsAddedInBranch);
			// Registering the pairs lets determineIds treat these added findings as carried over
			// from a branch.
			churnList.registerFindingsAddedInBranch(findingsAddedInBranch);

			// Removed findings whose IDs still exist in this parent's by-ID index are correlated
			// and take over that parent's death commit.
			PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch = trackFindingsRemovedInBranch(branchIndex,
					churnList.getRemovedFindings());
			tracked.addAll(findingsRemovedInBranch);
			churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);
		}

		// Both branch-added and branch-removed pairs are synchronised in one pass before being
		// returned.
		synchronizeLocationAndTimestamp(tracked);
		return tracked;
	}

	private PairList<TrackedFinding, TrackedFinding> trackFindingsAddedInBranch(int branchIndex,
																				List<UniformPath> affectedUniformPaths, Collection<TrackedFinding> addedFindings,
																				Set<String> knownIdsOnMainBranch) throws SolmeRioException {
		// find all findings on the branch we have not seen on the main branch
		List<ArrayList<TrackedFinding>> parentFindingsLists = previousTrackedFindingsIndexes.get(branchIndex)
				.getValuesForUniformPaths(affectedUniformPaths);
		// Null lists stand for paths absent from the parent's index; findings with IDs already in
		// the main baseline are dropped.
		List<TrackedFinding> parentFindings = parentFindingsLists.stream()
				.filter(Objects::nonNull)
				.flatMap(List::stream)
				.filter(finding -> !knownIdsOnMainBranch.contains(finding.getId()))
				.collect(Collectors.toList());

		// drop findings whose ID is still alive on the main branch
		List<TrackedFinding> findingsOnMainBranch = trackedFindingsByIdIndex
				.getValues(CollectionUtils.map(parentFindings, TrackedFinding::getId));
		// The current by-ID index returns null for unknown IDs; an ID counts as live only if the
		// finding exists and has no death commit.
		Set<String> idLiveOnMainBranch = new HashSet<>(CollectionUtils.filterAndMap(findingsOnMainBranch,
				finding -> finding != null && finding.getDeathCommit() == null, TrackedFinding::getId));
		// Findings still alive on the main branch are not offered for matching, so an added
		// finding is never tied to an ID that is already in use there.
		parentFindings.removeIf(finding -> idLiveOnMainBranch.contains(finding.getId()));

		// The pairs hold the parent's finding first and the added finding second, matching the
		// layout of regular tracking.
		PairList<TrackedFinding, TrackedFinding> trackedNewFindings = createMergeTrackingAlgorithm(branchIndex)
				.performTracking(parentFindings, addedFindings, true);
		return trackedNewFindings;
	}

	private PairList<TrackedFinding, TrackedFinding> trackFindingsRemovedInBranch(int branchIndex,
																				  Collection<TrackedFinding> removedFindings) throws SolmeRioException {
		List<String> removedIds = CollectionUtils.map(removedFindings, TrackedFinding::getId);
		// A set smaller than the list means repeated IDs; for IDs [a, b, a] the set has size 2
		// against 3.
		if (new HashSet<>(removedIds).size() < removedIds.size()) {
			getLogger().error(
					"Had duplicate removed finding IDs! Will skip tracking of findings removed in this branch.");
			// Counts each ID so every finding sharing a repeated ID is logged before giving up
			// with an empty result.
			CounterSet<String> idCount = new CounterSet<>();
			removedIds.forEach(idCount::inc);
			for (TrackedFinding finding : removedFindings) {
				if (idCount.getValue(finding.getId()) > 1) {
					getLogger().error("Duplicate: " + finding);
				}
			}
			return new PairList<>();
		}

		// fetch the findings with the removed IDs from the branch's index
		List<TrackedFinding> allPreviousFindings = CollectionUtils.filterNullEntries(
				previousTrackedFindingsByIdIndexes.get(branchIndex).getValues(removedIds));
		return correlateRemovedFindingsById(allPreviousFindings, removedFindings);
	}

	private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
			Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {
		// Collectors.toMap throws IllegalStateException if the parent returned two findings with
		// the same ID.
		Map<String, TrackedFinding> removedInBranchById = removedInBranch.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));
		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
		for (TrackedFinding removedInMergeFinding : removedInMerge) {
			TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
			if (removedInBranchFinding != null) {
				// The death commit recorded on the parent replaces the one set to this commit in
				// process().
				removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
				// Only removed findings with a counterpart on this parent are paired; others keep
				// this commit as their death commit.
				result.add(removedInBranchFinding, removedInMergeFinding);
			}
		}
		return result;
	}

	/** Preserves IDs and birth commits of matched findings. */
	private SetMap<UniformPath, TrackedFinding> integrateTrackingInformation(
			SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath,
			Map<String, TrackedFinding> baselineFindingForChangedId) {
		// Changes go into a copy while iterating the original map, so the loop never modifies the
		// collection it walks.
		SetMap<UniformPath, TrackedFinding> updatedChangedFindingsForUniformPath = new SetMap<>(
				changedFindingsForUniformPath);
		for (UniformPath uniformPath : changedFindingsForUniformPath.getKeys()) {
			Set<TrackedFinding> findingsList = changedFindingsForUniformPath.getCollection(uniformPath);
			for (TrackedFinding changedFinding : findingsList) {
				// Unmatched changed findings stay as they are, keeping the IDs assigned during ID
				// determination.
				if (!baselineFindingForChangedId.containsKey(changedFinding.getId())) {
					continue;
				}

				TrackedFinding baselineFinding = baselineFindingForChangedId.get(changedFinding.getId());
				// A match across partitions is logged and skipped, leaving the changed finding
				// with its own ID.
				if (!changedFinding.getFindingIndexPartition()
						.equals(baselineFinding.getFindingIndexPartition())) {
					getLogger().error("May only match findings from same partition in finding index!");
					continue;
				}
				// The new finding keeps the changed content and partition but takes the baseline's
				// ID and birth commit.
				TrackedFinding updatedFinding = new TrackedFinding(changedFinding, baselineFinding.getId(),
						baselineFinding.getBirthCommit(), changedFinding.getFindingIndexPartition());
				// The old object is removed before the replacement is added so the path does not
				// hold both.
				updatedChangedFindingsForUniformPath.remove(uniformPath, changedFinding);
				updatedChangedFindingsForUniformPath.add(uniformPath, updatedFinding);
			}
		}

		return updatedChangedFindingsForUniformPath;
	}

	/** Computes findings changed in this commit. */
	private SetMap<UniformPath, TrackedFinding> computeChangedFindingsForUniformPath(FindingsIndexBase findingsIndex,
																					 KeyDelta findingsDelta, Map<String, List<TrackedFinding>> groupedPlainFindings)
			throws StorageException {
		// Identity-based sets keep converted findings distinct even when they are equal by value.
		SetMap<UniformPath, TrackedFinding> changedFindingsForUniformPath = new SetMap<>(IdentityHashSet::new);
		// An empty delta for this index means no lookups at all.
		if (findingsDelta.isEmpty()) {
			return changedFindingsForUniformPath;
		}

		// The combined added keys of both indexes are used, so each index is queried for every
		// added partition and path, not only those in its own delta.
		ListMap<String, UniformPath> uniformPathsForPartition = PartitionIndexBase.splitKeysAsUniformPaths(
				allAddedFindingsKeys);

		for (String partition : uniformPathsForPartition.getKeys()) {
			List<UniformPath> uniformPaths = uniformPathsForPartition.getCollection(partition);
			List<ArrayList<IndexFinding>> changedIndexFindingsForUniformPath = findingsIndex
					.getFindingsForUniformPath(partition, uniformPaths);

			// The returned lists line up by position with uniformPaths; a null entry means no
			// findings for that path.
			for (int i = 0; i < changedIndexFindingsForUniformPath.size(); i++) {
				List<IndexFinding> changedIndexFindings = changedIndexFindingsForUniformPath.get(i);
				if (changedIndexFindings != null) {
					List<TrackedFinding> changedTrackedFindings = filterDuplicatesAndConvertToTrackedFindings(
							changedIndexFindings, partition);
					changedFindingsForUniformPath.addAll(uniformPaths.get(i), changedTrackedFindings);

					// Only derived findings receive a grouping map, so only they attach sibling
					// locations to origins.
					if (groupedPlainFindings != null) {
						attachReverseSibling(groupedPlainFindings, changedTrackedFindings);
					}
				}
			}
		}

		return changedFindingsForUniformPath;
	}

	private static void attachReverseSibling(Map<String, List<TrackedFinding>> groupedPlainFindings,
											 Collection<TrackedFinding> findings) {
		for (TrackedFinding finding : findings) {
			// A derived finding is linked only if it names a string origin partition and has at
			// least one sibling location; the first sibling location stands for the origin's
			// location.
			Object originPartition = finding.getProperties().get("origin-partition");
			if (!(originPartition instanceof String) || finding.getSiblingLocations().isEmpty()) {
				continue;
			}

			String groupingKey = makeGroupingKey((String) originPartition, finding.getTypeId(),
					finding.getSiblingLocations().get(0).toString());

			if (!groupedPlainFindings.containsKey(groupingKey)) {
				continue;
			}
			for (TrackedFinding origin : groupedPlainFindings.get(groupingKey)) {
				// Among origins with the same key, only those whose message ends the derived
				// finding's message receive its location.
				if (finding.getMessage().endsWith(origin.getMessage())) {
					origin.addSiblingLocation(finding.getLocation());
				}
			}
		}
	}

	/** We need a structured key for looking things up in the map */
	private static String makeGroupingKey(String partition, String findingTypeId, String locationString) {
		// For partition p, type t and location l the key is "p:t:l".
		return partition + ":" + findingTypeId + ":" + locationString;
	}

	/** We need a structured key for looking things up in the map */
	private static String makeGroupingKey(TrackedFinding finding) {
		return makeGroupingKey(finding.getFindingIndexPartition(), finding.getTypeId(), finding.getLocationString());
	}

	/** Filters out any duplicates and converts to a list of tracked findings. */
	private List<TrackedFinding> filterDuplicatesAndConvertToTrackedFindings(
			Collection<? extends IndexFinding> indexFindings, String findingIndexPartition) {
		// Duplicates are detected by normalized message plus location description; the first
		// occurrence is kept because HashSet.add returns false for later ones.
		Set<String> seenFindings = new HashSet<>();

		return CollectionUtils.filterAndMap(indexFindings,
				finding -> seenFindings.add(FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
						+ FindingIdManager.getFindingLocationDescription(finding)),
				(IndexFinding finding) -> new TrackedFinding(finding, idManager.getNextTempId(),
						commit, findingIndexPartition));
	}

	private void persistResults(Collection<String> findingsIdsToDelete, FindingChurnList churnList,
								SetMap<UniformPath, TrackedFinding> newOrUpdatedFindingsForUniformPath,
								SetMap<UniformPath, TrackedFinding> unaffectedFindingsForUniformPath,
								Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
		// Only paths whose deleted keys no longer have content in this commit are removed
		// outright.
		Set<UniformPath> deletedKeys = determineDeletedKeys();

		// Tracked new or updated findings and the untouched findings of unchanged partitions are
		// stored together per path.
		SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath = new SetMap<>(
				newOrUpdatedFindingsForUniformPath, unaffectedFindingsForUniformPath);

		persistFindingsInTrackedFindingsIndex(findingsToPersistForUniformPath, deletedKeys);
		// The by-ID index also receives removed findings, so their death commits stay available by
		// ID to later commits.
		persistFindingsInFindingsByIdIndex(findingsToPersistForUniformPath, findingsIdsToDelete, churnList);

		findingChurnListIndex.setEntry(churnList);
		findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));

		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, deletedKeys,
				findingsToPersistForUniformPath);
		// Only new or updated findings have their characteristics stored; unaffected findings are
		// left as they were.
		idManager.persistFindingsCharacteristics(newOrUpdatedFindingsForUniformPath, trackedElementByUniformPath);
	}

	private void persistFindingsInFindingsByIdIndex(
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath, Collection<String> findingsToDelete,
			FindingChurnList churnList) throws StorageException {
		// remove the entries for the given finding IDs
		trackedFindingsByIdIndex.removeValues(findingsToDelete);

		// put all persisted and removed findings in the map; later entries overwrite earlier ones with the same ID
		Map<String, TrackedFinding> idToFinding = new HashMap<>();
		// The order of these puts sets precedence: a removed finding replaces a persisted one with
		// the same ID, and a finding removed in a branch replaces both.
		findingsToPersistForUniformPath.getValues().forEach(finding -> idToFinding.put(finding.getId(), finding));
		churnList.getRemovedFindings().forEach(finding -> idToFinding.put(finding.getId(), finding));
		churnList.getFindingsRemovedInBranch().forEach(finding -> idToFinding.put(finding.getId(), finding));

		trackedFindingsByIdIndex.insertOrUpdateFindings(new ArrayList<>(idToFinding.values()));
	}

	private void persistFindingsInTrackedFindingsIndex(SetMap<UniformPath, TrackedFinding> findingsToPersist,
													   Set<UniformPath> deletedKeys) throws StorageException {
		logDuplicateFindingIds(findingsToPersist);

		// Deleted paths are cleared before the new values are written, so a path both deleted and
		// persisted ends with the persisted values.
		trackedFindingsIndex.removeValuesForUniformPaths(deletedKeys);
		PairList<UniformPath, ArrayList<TrackedFinding>> findingsToPersistForUniformPath = convertToPairList(
				findingsToPersist);
		trackedFindingsIndex.setValuesForUniformPaths(findingsToPersistForUniformPath);
	}

	/**
	 * Duplicates are only reported; the findings are still persisted as they are.
	 */
	private void logDuplicateFindingIds(SetMap<UniformPath, TrackedFinding> findingsToPersist) {
		for (UniformPath uniformPath : findingsToPersist.getKeys()) {
			Set<TrackedFinding> findings = findingsToPersist.getCollectionOrEmpty(uniformPath);

			CounterSet<String> findingIdCount = new CounterSet<>();
			findings.forEach(f -> findingIdCount.inc(f.getId()));
			for (Pair<String, Integer> idAndCount : findingIdCount) {
				if (idAndCount.getSecond() > 1) {
					List<TrackedFinding> trackedFindings = CollectionUtils.filter(findings,
							f -> f.getId().equals(idAndCount.getFirst()));
					getLogger().warn("Finding ID " + idAndCount.getFirst() + " occurs " + idAndCount.getSecond()
							+ " times in findings for " + uniformPath + ":\n" + StringUtils.concat(trackedFindings,
							"\n"));
				}
			}
		}
	}

	private static PairList<UniformPath, ArrayList<TrackedFinding>> convertToPairList(
			SetMap<UniformPath, TrackedFinding> findingsToPersist) {
		PairList<UniformPath, ArrayList<TrackedFinding>> pairList = new PairList<>();
		for (UniformPath uniformPath : findingsToPersist.getKeys()) {
			Set<TrackedFinding> findings = findingsToPersist.getCollection(uniformPath);
			// Each set is copied into a sorted list.
			pairList.add(uniformPath, new ArrayList<>(CollectionUtils.sort(findings)));
		}

		return pairList;
	}

	private Set<UniformPath> determineDeletedKeys() throws StorageException {
		Set<UniformPath> deletedKeys = new HashSet<>();

		// Collects every path named by a deleted key, whatever its partition.
		ListMap<String, UniformPath> partitionMap = PartitionIndexBase
				.splitKeysAsUniformPaths(allDeletedFindingsKeys);
		for (String partition : partitionMap.getKeys()) {
			deletedKeys.addAll(partitionMap.getCollection(partition));
		}

		List<UniformPath> deletedKeysAsList = new ArrayList<>(deletedKeys);
		// Content lookups line up by position with deletedKeysAsList.
		List<TokenElementInfo> content = changedContentIndex.getValuesForUniformPaths(deletedKeysAsList);

		Set<UniformPath> toBeDeleted = new HashSet<>();
		for (int i = 0; i < deletedKeysAsList.size(); ++i) {
			// A path is returned only if it has no content in this commit; for example, a file
			// that lost one finding but still exists is kept.
			if (content.get(i) == null) {
				toBeDeleted.add(deletedKeysAsList.get(i));
			}
		}

		return toBeDeleted;
	}

}
