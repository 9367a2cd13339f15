package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The hybrid tracking algorithm, which matches findings of a baseline version to
 * findings of a changed version using several matching strategies.
 */
public class FindingsTrackingAlgorithm {

	/**
	 * Elements from the old version of the repository.
	 */
	private final Map<String, TrackedElement> baselineElements = new HashMap<>();

	/**
	 * Elements from the new version of the repository.
	 */
	private final Map<String, TrackedElement> changedElements = new HashMap<>();

	/**
	 * Index from which the elements of the changed findings are loaded; each finding's uniform
	 * path is looked up here.
	 */
	private final TokenElementIndex changedContentIndex;

	private TokenElementIndex baselineContentIndex;

	/**
	 * Only history entries whose timestamp equals this commit's timestamp are read as changes made
	 * by this commit.
	 */
	private final CommitDescriptor commit;
	private final ElementHistoryIndex historyIndex;
	/**
	 * Applied in list order to text region findings; a finding paired by one strategy is removed
	 * before the next strategy runs, so earlier strategies take precedence.
	 */
	private final List<TrackedFindingContextMatchingStrategyBase> matchingStrategies = new ArrayList<>();

	private final IProfilingMonitor profilingMonitor;

	/**
	 * Creates and returns a new instance of the tracking algorithm
	 */
	public static FindingsTrackingAlgorithm createTrackingAlgorithm(CommitDescriptor commit,
			TokenElementIndex changedContentIndex, TokenElementIndex baselineContentIndex,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ISolmeRioLogger logger) {
		return new FindingsTrackingAlgorithm(commit, changedContentIndex, baselineContentIndex, historyIndex,
				profilingMonitor, logger, DiffBasedMatchingStrategy::new, ExactMatchingStrategy::new,
				ExternalFindingsMatchingStrategy::new, ApproximateMatchingStrategy::new);
	}

	/**
	 * Creates and returns a new instance of the simplified tracking algorithm
	 * which does not apply {@link ApproximateMatchingStrategy}. It is used when
	 * merging commits.
	 */
	public static FindingsTrackingAlgorithm createMergeTrackingAlgorithm(CommitDescriptor commit,
			TokenElementIndex changedContentIndex, TokenElementIndex baselineContentIndex,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ISolmeRioLogger logger) {
		return new FindingsTrackingAlgorithm(commit, changedContentIndex, baselineContentIndex, historyIndex,
				profilingMonitor, logger, DiffBasedMatchingStrategy::new, ExactMatchingStrategy::new,
				ExternalFindingsMatchingStrategy::new);
	}

	/** Creates an instance applying the strategies of the given factories in order. */
	@SafeVarargs
	private FindingsTrackingAlgorithm(CommitDescriptor commit, TokenElementIndex changedContentIndex,
			TokenElementIndex baselineContentIndex, ElementHistoryIndex historyIndex,
			IProfilingMonitor profilingMonitor, ISolmeRioLogger logger,
			ITrackingStrategyFactory... trackingStrategyFactories) {
		this.commit = commit;
		this.changedContentIndex = changedContentIndex;
		this.baselineContentIndex = baselineContentIndex;
		this.historyIndex = historyIndex;
		this.profilingMonitor = profilingMonitor;

		for (ITrackingStrategyFactory trackingStrategyFactory : trackingStrategyFactories) {
			// Every strategy gets the same two maps, which are still empty here and are filled
			// later by performTracking, so strategies see the loaded elements through these shared
			// references.
			matchingStrategies.add(trackingStrategyFactory.create(baselineElements, changedElements, logger));
		}
	}

	/** Returns the elements belonging to the changed version as map. */
	public Map<String, TrackedElement> getChangedElements() {
		return changedElements;
	}

	/**
	 * Clusters the given {@link TrackedFinding}s by their cluster key. The matching strategies merely
	 * consider TrackedFindings within the same cluster to find corresponding
	 * findings.
	 */
	private static ListMap<String, TrackedFinding> clusterFindings(Collection<TrackedFinding> findings) {
		ListMap<String, TrackedFinding> result = new ListMap<>();

		for (TrackedFinding finding : findings) {
			result.add(getClusterKey(finding), finding);
		}

		return result;
	}

	/**
	 * Performs tracking on a single cluster of findings.
	 */
	private PairList<TrackedFinding, TrackedFinding> performClusteredTracking(List<TrackedFinding> baselineCluster,
			List<TrackedFinding> changedCluster) {

		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		List<TrackedFinding> baselineElementLocationFindings = new ArrayList<>();
		List<TrackedFinding> baselineTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFinding> baselineQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(baselineCluster, baselineElementLocationFindings, baselineTextRegionLocationFindings,
				baselineQualifiedNameLocationFindings);

		List<TrackedFinding> changedElementLocationFindings = new ArrayList<>();
		List<TrackedFinding> changedTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFinding> changedQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(changedCluster, changedElementLocationFindings, changedTextRegionLocationFindings,
				changedQualifiedNameLocationFindings);

		if (!baselineElementLocationFindings.isEmpty() && !changedElementLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForElementLocation(baselineElementLocationFindings,
					changedElementLocationFindings));
		}
		if (!baselineQualifiedNameLocationFindings.isEmpty() && !changedQualifiedNameLocationFindings.isEmpty()) {
			trackingResult.addAll(
					performClusteredTrackingForQualifiedNameLocation(baselineQualifiedNameLocationFindings,
							changedQualifiedNameLocationFindings));
		}
		if (!baselineTextRegionLocationFindings.isEmpty() && !changedTextRegionLocationFindings.isEmpty()) {
			trackingResult.addAll(performClusteredTrackingForTextRegionLocation(baselineTextRegionLocationFindings,
					changedTextRegionLocationFindings));
		}

		return trackingResult;
	}

	/**
	 * Separates the given findings within a cluster into the three location categories
	 * (ElementLocation, QualifiedNameLocation, and TextRegionLocation).
	 */
	private static void splitFindings(List<TrackedFinding> findings, List<TrackedFinding> elementLocationFindings,
			List<TrackedFinding> textRegionLocationFindings, List<TrackedFinding> qualifiedNameLocationFindings) {
		for (TrackedFinding finding : findings) {
			ElementLocation location = finding.getLocation();
			if (location instanceof QualifiedNameLocation) {
				qualifiedNameLocationFindings.add(finding);
			} else if (location instanceof TextRegionLocation) {
				textRegionLocationFindings.add(finding);
			} else {
				elementLocationFindings.add(finding);
			}
		}
	}

	/**
	 * Returns the cluster key (type id and partition) for the given {@link TrackedFinding}.
	 */
	private static String getClusterKey(TrackedFinding finding) {
		// Findings only match within the same type id and index partition, e.g. "type:part" groups
		// all findings of that type in that partition.
		return finding.getTypeId() + ":" + finding.getFindingIndexPartition();
	}

	/** @see #performTracking(Collection, Collection, boolean) */
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> baselineFindings,
			Collection<TrackedFinding> changedFindings)
			throws SolmeRioException {
		return performTracking(baselineFindings, changedFindings, false);
	}

	/**
	 * Performs tracking and returns, as a list of pairs, which {@link TrackedFinding} has to be tracked to which
	 * one. If {@code continueOnMissingFileContent} is {@code true}, the algorithm will attempt to track findings in the
	 * presence of missing file content.
	 */
	public PairList<TrackedFinding, TrackedFinding> performTracking(
			Collection<TrackedFinding> baselineFindings,
			Collection<TrackedFinding> changedFindings,
			boolean continueOnMissingFileContent) throws SolmeRioException {

		// Changed elements are loaded before the empty check so getChangedElements is filled even
		// when nothing can be tracked.
		changedElements
				.putAll(loadElements(changedFindings, changedContentIndex, continueOnMissingFileContent));

		// With either side empty no pair can exist, so baseline loading and element mapping are
		// skipped.
		if (changedFindings.isEmpty() || baselineFindings.isEmpty()) {
			return new PairList<>();
		}

		baselineElements
				.putAll(loadElements(baselineFindings, baselineContentIndex, continueOnMissingFileContent));

		// Peers must be set before clustering because element location matching reads the peer's
		// uniform path.
		mapElements(baselineElements, changedElements);

		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		ListMap<String, TrackedFinding> clusteredBaselinedFindings = clusterFindings(baselineFindings);
		ListMap<String, TrackedFinding> clusteredChangedFindings = clusterFindings(changedFindings);

		// Only keys present on the baseline side are visited; changed clusters with no baseline
		// counterpart are left out of the result.
		for (String key : clusteredBaselinedFindings.getKeys()) {
			List<TrackedFinding> baselineCluster = clusteredBaselinedFindings.getCollection(key);
			List<TrackedFinding> changedCluster = clusteredChangedFindings.getCollection(key);

			if (changedCluster != null && !changedCluster.isEmpty()) {
				trackingResult.addAll(performClusteredTracking(baselineCluster, changedCluster));
			}
		}

		return trackingResult;
	}

	/**
	 * Loads elements stored in the given {@link TokenElementIndex} for the files for the given
	 * {@link TrackedFinding}.
	 * Returns a list of {@link TrackedElement}s for the tokenized elements.
	 * Simulink models are stored as binary content, so a model gets an element without units (its findings are
	 * tracked by qualified name). If {@code continueOnMissingFileContent} is {@code false} and the content of another
	 * file can not be determined, a {@link StorageException} is thrown.
	 */
	private static Map<String, TrackedElement> loadElements(Collection<TrackedFinding> findings,
			TokenElementIndex contentIndex,
			boolean continueOnMissingFileContent) throws StorageException {
		Map<String, TrackedElement> elementsMap = new HashMap<>();
		List<String> unifiedPaths = findings
				.stream()
				.map(finding -> finding.getLocation().getUniformPath())
				.distinct()
				.collect(Collectors.toList());

		// Results are read by index, so the returned list must line up with unifiedPaths and hold
		// null for paths without content.
		List<TokenElementInfo> elementInfos = contentIndex.getValues(unifiedPaths);

		for (int i = 0; i < elementInfos.size(); i++) {
			TokenElementInfo elementInfo = elementInfos.get(i);
			if (elementInfo == null) {
				if (ELanguage.fromPath(unifiedPaths.get(i)) == ELanguage.SIMULINK) {
					elementsMap.put(unifiedPaths.get(i), new TrackedElement(unifiedPaths.get(i), List.of()));
				} else if (!continueOnMissingFileContent) {
					// Partition lookup for the message only runs on this failure path.
					throw new StorageException("No old content found for " + unifiedPaths.get(i)
							+ " but still had findings in partition "
							+ determinePartition(findings, unifiedPaths.get(i)) + "! Most likely this is a "
							+ "block " + "configuration error (missing delete).");
				}
			} else {
				String uniformPath = elementInfo.getUniformPath();
				// Keyed by the path reported by the index entry, not the requested path, so both
				// are expected to agree.
				elementsMap.put(uniformPath,
						new TrackedElement(uniformPath,
								TrackedUnitUtils.splitElementIntoUnits(elementInfo)));
			}
		}

		return elementsMap;
	}

	/** Determines the partition of the {@link TrackedFinding} for the given uniformPath. */
	private static String determinePartition(Collection<TrackedFinding> findings, String uniformPath) {
		for (TrackedFinding finding : findings) {
			if (uniformPath.equals(finding.getLocation().getUniformPath())) {
				return finding.getFindingIndexPartition();
			}
		}
		return "unknown";
	}

	private void mapElements(Map<String, TrackedElement> baselineElements,
							 Map<String, TrackedElement> changedElements) throws StorageException {

		List<String> changedUniformPaths = new ArrayList<>(changedElements.keySet());
		// Relies on the returned entries lining up position by position with changedUniformPaths.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(changedUniformPaths, true);

		for (int i = 0; i < changedUniformPaths.size(); i++) {
			String uniformPath = changedUniformPaths.get(i);
			ElementHistoryEntry historyEntry = historyEntries.get(i);

			String baselineUniformPath = uniformPath;
			// An entry from an earlier commit means this commit did not touch the file, so the
			// path is kept unchanged.
			if (historyEntry.getTimestamp() == commit.getTimestamp()) {
				switch (historyEntry.getChangeType()) {
					case EDIT:
					case ADD:
						break;
					case ORIGIN_CHANGE:
						// For a move or copy the baseline content lives under the origin path,
						// e.g. changed "b/X.java" with origin "a/X.java" is paired with baseline
						// "a/X.java".
						baselineUniformPath = historyEntry.getOriginPath();
						break;
					default:
						CCSMAssert.fail("Delete or unknown change type encountered!");
				}
			}

			TrackedElement baselineElement = baselineElements.get(baselineUniformPath);
			// A baseline element that already has a peer is not taken again, so when two changed
			// files share one origin only the first in iteration order gets it.
			if (baselineElement != null && baselineElement.getPeerElement() == null) {
				// setPeerElement also links the baseline element back to this changed element.
				changedElements.get(uniformPath).setPeerElement(baselineElement);
			}
		}
	}

	/**
	 * Performs the tracking on the TrackedFinding's element location for the given cluster of
	 * {@link TrackedFinding}s.
	 */
	private PairList<TrackedFinding, TrackedFinding> performClusteredTrackingForElementLocation(
			List<TrackedFinding> baselineCluster,
			List<TrackedFinding> changedCluster) {
		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		// Findings with the same path and normalized message collide here; only the last one put
		// is kept, so at most one of them can be matched.
		Map<String, TrackedFinding> findingForElementLocation = new HashMap<>();
		for (TrackedFinding baselineFinding : baselineCluster) {
			findingForElementLocation.put(
					getElementLocationMappingKey(baselineFinding.getLocation().getUniformPath(), baselineFinding),
					baselineFinding);
		}

		for (TrackedFinding changedFinding : changedCluster) {
			TrackedElement changedElement =
					changedElements.get(changedFinding.getLocation().getUniformPath());

			if (changedElement != null && changedElement.getPeerElement() != null) {
				// The key uses the peer's path with the changed finding's message so findings in
				// moved files are found under their baseline path; removing the entry keeps each
				// baseline finding paired at most once.
				TrackedFinding baselineFinding = findingForElementLocation
						.remove(getElementLocationMappingKey(changedElement.getPeerElement().getUniformPath(),
								changedFinding));

				if (baselineFinding != null) {
					trackingResult.add(baselineFinding, changedFinding);
				}
			}
		}

		return trackingResult;
	}

	/**
	 * Performs the tracking on a {@link QualifiedNameLocation} for the given cluster of
	 * {@link TrackedFinding}s.
	 */
	private static PairList<TrackedFinding, TrackedFinding> performClusteredTrackingForQualifiedNameLocation(
			List<TrackedFinding> baselineCluster,
			List<TrackedFinding> changedCluster) {

		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		// As with element locations, baseline findings sharing a key overwrite one another, so
		// only one of them can be matched.
		Map<String, TrackedFinding> findingForElementLocation = new HashMap<>();

		for (TrackedFinding baselineFinding : baselineCluster) {
			findingForElementLocation
					.put(getQualifiedNameLocationMappingKey(baselineFinding), baselineFinding);
		}

		for (TrackedFinding changedFinding : changedCluster) {
			TrackedFinding baselineFinding = findingForElementLocation
					.remove(getQualifiedNameLocationMappingKey(changedFinding));

			if (baselineFinding != null) {
				trackingResult.add(baselineFinding, changedFinding);
			}
		}

		return trackingResult;
	}

	/**
	 * Returns the mapping key for an element location finding, made of the given uniform path
	 * and the normalized finding message.
	 */
	private static String getElementLocationMappingKey(String baselineUniformPath, TrackedFinding finding) {
		return baselineUniformPath + getNormalizedMessageSuffix(finding);
	}

	/**
	 * Returns the normalized message of the given TrackedFinding, prefixed with a separator.
	 */
	private static String getNormalizedMessageSuffix(TrackedFinding finding) {
		return "::" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/**
	 * Returns the mapping key for a finding with a {@link QualifiedNameLocation}, made of the uniform path,
	 * the qualified name and the normalized finding message.
	 */
	private static String getQualifiedNameLocationMappingKey(TrackedFinding finding) {
		QualifiedNameLocation qualifiedNameLocation = CCSMAssert
				.checkedCast(finding.getLocation(), QualifiedNameLocation.class);
		return qualifiedNameLocation.getUniformPath() + "::" + qualifiedNameLocation.getQualifiedName()
				+ getNormalizedMessageSuffix(finding);
	}

	/**
	 * Performs matching for TrackedFinding's with {@link TextRegionLocation} location in the given
	 * cluster. The matching is performed by iterating over the different matching
	 * strategies and removing the already paired findings so that the subsequent matching
	 * strategies ignore those findings.
	 */
	private PairList<TrackedFinding, TrackedFinding> performClusteredTrackingForTextRegionLocation(
			List<TrackedFinding> baselineCluster,
			List<TrackedFinding> changedCluster) {
		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		// Findings whose file has no loaded element or has no units are dropped here and are never
		// matched by any strategy.
		Set<TrackedFindingWithContext> baselineFindingContext = augmentWithContext(baselineCluster, baselineElements);
		Set<TrackedFindingWithContext> changedFindingContext = augmentWithContext(changedCluster, changedElements);

		for (TrackedFindingContextMatchingStrategyBase matchingStrategy : matchingStrategies) {
			// Once either side is used up, the remaining strategies are skipped and not profiled.
			if (!baselineFindingContext.isEmpty() && !changedFindingContext.isEmpty()) {
				profilingMonitor.startProfiling(matchingStrategy.getClass().getSimpleName());

				// The strategies receive read-only views; removal of paired findings happens only
				// here between strategies.
				PairList<TrackedFinding, TrackedFinding> trackedFindings =
						matchingStrategy.performMatching(CollectionUtils.asUnmodifiable(baselineFindingContext),
								CollectionUtils.asUnmodifiable(changedFindingContext));

				removeTrackedFindings(baselineFindingContext, trackedFindings.getFirstList());
				removeTrackedFindings(changedFindingContext, trackedFindings.getSecondList());

				trackingResult.addAll(trackedFindings);
				profilingMonitor.stopProfiling(matchingStrategy.getClass().getSimpleName());
			}
		}

		return trackingResult;
	}

	/**
	 * Removes already tracked {@link TrackedFinding}s from the {@link TrackedFindingWithContext}s based on their
	 * identity.
	 */
	private static void removeTrackedFindings(Set<TrackedFindingWithContext> findingContexts,
			List<TrackedFinding> findingsToRemove) {
		// Identity comparison makes two equal but distinct findings count separately, so only the
		// exact paired instances are removed.
		Set<TrackedFinding> findingIdsToRemove = new IdentityHashSet<>(findingsToRemove);
		findingContexts.removeIf(finding -> findingIdsToRemove.contains(finding.getFinding()));
	}

	/**
	 * Returns a set of {@link TrackedFindingWithContext}s for the given list of {@link TrackedFinding}s by
	 * finding their corresponding {@link TrackedElement}s in the given map of elements.
	 */
	private static Set<TrackedFindingWithContext> augmentWithContext(List<TrackedFinding> findings,
			Map<String,
					TrackedElement> elementsMap) {
		// An identity set keeps every wrapper, even ones that are equal by value.
		Set<TrackedFindingWithContext> result = new IdentityHashSet<>();
		for (TrackedFinding finding : findings) {
			TrackedElement element = elementsMap.get(finding.getLocation().getUniformPath());
			if (element != null) {
				if (!element.getUnits().isEmpty()) {
					result.add(new TrackedFindingWithContext(finding, element));
				}
			}
		}
		return result;
	}

	/** Factory for tracking strategies. */
	@FunctionalInterface
	private interface ITrackingStrategyFactory {

		/** Creates a strategy. */
		TrackedFindingContextMatchingStrategyBase create(Map<String,
				TrackedElement> oldElements, Map<String, TrackedElement> newElements, ILogger logger);

	}
}
