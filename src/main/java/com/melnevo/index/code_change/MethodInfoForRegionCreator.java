package com.melnevo.index.code_change;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates {@link MethodInfo}s for new MatchRegions of the current commit.
 */
public class MethodInfoForRegionCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The current commit being analyzed. */
	private final CommitDescriptor commit;

	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		this.commit = currentCommit;
	}

	/**
	 * Creates a new {@link MethodInfo} for the given {@link MatchRegion} and its matched {@link MatchRegion}s in
	 * parent or predecessor commits.
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion, List<MatchedRegionWrapper> oldRegionWrappers) {

		// Timestamps come only from the first wrapper, so the order of oldRegionWrappers decides
		// creation and last-change time.
		Pair<Long, Long> timestamps = computeTimestamps(oldRegionWrappers);
		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>();
		PairList<Integer, Long> semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp = new PairList<>();
		Set<String> crossAnnotationKeys = new HashSet<>();

		for (MatchedRegionWrapper oldRegionWrapper : oldRegionWrappers) {

			CommitDescriptor predecessorCommit = oldRegionWrapper.getParentCommit();
			MatchRegion matchedOldRegion = oldRegionWrapper.getOldRegion();
			MethodInfo oldMethodInfo = oldRegionWrapper.getMethodInfo();

			// A wrapper without region or method info still yields one predecessor entry, so
			// predecessor indices stay aligned with the wrappers.
			if (matchedOldRegion == null || oldMethodInfo == null) {
				// without an old region or method info, only a dummy predecessor can be recorded
				addDummyPredecessor(predecessorCommitsWithKeys);
				continue;
			}

			predecessorCommitsWithKeys.add(predecessorCommit, createPredecessorId(matchedOldRegion));

			if (oldRegionWrapper.isSemanticallyEquivalentToNewRegion()) {
				// Stores the index of the entry just added, for example 2 after a third
				// predecessor, so each equivalent predecessor points at its own commit and key.
				semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp.add(predecessorCommitsWithKeys.size() - 1, oldMethodInfo.getLastChangedTimestamp());
				crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
				// Equivalent predecessors pass on their own cross-annotation keys plus a key for
				// themselves, so annotations accumulate along unchanged history.
				crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(matchedOldRegion.getUniformPath(), oldMethodInfo));
			}
		}

		// Only reachable with an empty wrapper list, since every wrapper adds an entry above.
		if (predecessorCommitsWithKeys.isEmpty()) {
			LOGGER.error("Predecessors should not be empty for {} in commit {} . A dummy predecessor will be created.", newRegion.getQualifiedName(), commit.toString());
			addDummyPredecessor(predecessorCommitsWithKeys);
		}

		// The result always has at least one predecessor entry.
		return new MethodInfo(newRegion.getSimpleName(), timestamps.getFirst(), timestamps.getSecond(), newRegion.getContentHash(), commit, predecessorCommitsWithKeys, crossAnnotationKeys, isTrivialMethod(newRegion), semanticallyEquivalentPredecessorsIndicesWithLastChangeTimestamp);
	}

	private static boolean isTrivialMethod(MatchRegion newRegion) {
		MatchRegionContent matchContent = newRegion.getContent();
		if (matchContent != null) {
			return matchContent.isTrivial();
		}
		// Regions without content count as non-trivial.
		return false;
	}

	/**
	 * Computes the appropriate timestamps for a {@link MethodInfo} based on the given oldRegions.
	 * <p>
	 * If no matched regions can be found, the current analysis timestamp is used for both.
	 */
	private Pair<Long, Long> computeTimestamps(List<MatchedRegionWrapper> oldRegionWrappers) {
		if (oldRegionWrappers.isEmpty()) {
			// no predecessor: the region is new in this commit
			return new Pair<>(commit.getTimestamp(), commit.getTimestamp());
		}

		// Only the first predecessor is considered
		MatchedRegionWrapper firstPredecessorRegion = oldRegionWrappers.get(0);
		MethodInfo oldMethodInfo = firstPredecessorRegion.getMethodInfo();
		if (oldMethodInfo == null) {
			// No method info of the predecessor is known, so the current commit timestamp is used for both
			return new Pair<>(commit.getTimestamp(), commit.getTimestamp());
		}

		// A predecessor that differs semantically means the region changed in this commit.
		long lastChangedTimestamp = commit.getTimestamp();
		if (firstPredecessorRegion.isSemanticallyEquivalentToNewRegion()) {
			// main predecessor is semantically equivalent to this region, so lastChangedTimestamp should match that
			lastChangedTimestamp = oldMethodInfo.getLastChangedTimestamp();
		}
		// Creation time is always inherited from the first predecessor, even if it changed.
		return new Pair<>(oldMethodInfo.getCreationTimestamp(), lastChangedTimestamp);
	}

	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}

	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		// Dummy predecessors depend only on the current branch name.
		MethodInfo.addDummyPredecessor(commit.getBranchName(), predecessors);
	}
}
