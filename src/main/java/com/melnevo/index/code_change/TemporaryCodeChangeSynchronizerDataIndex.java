package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for temporary serialized object data, stored in the database.
 */
@Index(name = TemporaryCodeChangeSynchronizerDataIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class TemporaryCodeChangeSynchronizerDataIndex extends TemporaryIndexBase<MatchRegionContent> {

	/** Name used for the index. */
	public static final String INDEX_NAME = "temporary-synchronizer-data";

	/** Key for unmatched and matched regions */
	private static final String UNMATCHED_REGIONS_KEY = "unmatched-regions";

	/** Key for the refactoring detector */
	private static final String REFACTORING_DETECTOR_KEY = "refactoring-detector";

	/** Key for the already collected method containers */
	private static final String ALREADY_COLLECTED_METHOD_CONTAINERS_KEY = "collectedmethodcontainers";

	/** Creates the index instance. */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		super(store);
	}

	/** Loads the regions that have not yet been matched on the given branch with the given parent branch. */
	public MethodRegionMatching getUnmatchedRegions(String currentBranch, String parentBranch)
			throws StorageException {
		// A missing entry yields an empty matching instead of null, so callers need no null check.
		MethodRegionMatching unmatchedRegions = getSerializable(currentBranch, makeRegionKey(parentBranch));
		if (unmatchedRegions == null) {
			unmatchedRegions = new MethodRegionMatching(null);
		}
		return unmatchedRegions;
	}

	/** Makes the key for the region storage, which considers the parent-branch */
	private static String makeRegionKey(String parentBranch) {
		return makeKey(parentBranch, UNMATCHED_REGIONS_KEY);
	}

	/** Sets the unmatched regions of the given branch. */
	public void setUnmatchedRegions(String branch, String parentBranch, MethodRegionMatching unmatchedRegions)
			throws StorageException {
		setSerializable(branch, makeRegionKey(parentBranch), unmatchedRegions);
	}

	/** Returns the refactoring detector of the currently analyzing commit */
	public RefactoringDetector getRefactoringDetector(CommitDescriptor currentCommit, String parentBranch)
			throws StorageException {
		// The detector key already embeds the branch through the commit, so it is built directly
		// instead of through the serializable helpers.
		RefactoringDetector refactoringDetector = (RefactoringDetector) StorageUtils
				.deserialize(store.getWithString(makeRefactoringDetectorKey(currentCommit, parentBranch)));
		if (refactoringDetector == null) {
			Long currentTimestamp = getCurrentTimestamp(currentCommit);
			// A new detector needs the timestamp stored by setCurrentCommit for the same branch.
			CCSMAssert.isNotNull(currentTimestamp,
					"You must first call setCurrentTimestamp() before using this index!");
			refactoringDetector = new RefactoringDetector(currentTimestamp);
		}
		return refactoringDetector;
	}

	/** Stores the refactoring detector instance. */
	public void setRefactoringDetector(CommitDescriptor commit, String parentBranch,
			RefactoringDetector refactoringDetector) throws StorageException {
		store.putWithString(makeRefactoringDetectorKey(commit, parentBranch), StorageUtils.serialize(refactoringDetector));
	}

	/** Make the refactoring detector key for the given parent branch. */
	private static String makeRefactoringDetectorKey(CommitDescriptor currentCommit, String parentBranch) {
		// Keyed by branch and parent branch only, so all commits on a branch share the same stored
		// detector.
		return makeKey(currentCommit.getBranchName(), REFACTORING_DETECTOR_KEY + KEY_SEPARATOR + parentBranch);
	}

	/** Loads the contents of the given region path separated by given flag on the old (flag = false) or new (flag = true) */
	public List<MatchRegionContent> getContentForRegions(String branch, String parentBranch,
			List<MatchRegion> regions, boolean isNew) throws StorageException {
		List<String> keys = CollectionUtils.map(regions, (region) -> {
			return makeNewOldRegionKey(branch, parentBranch, region, isNew);
		});

		// Keys follow the order of the given regions, so results line up with them.
		return getValues(keys, true);
	}

	/** Generates a key for a flagged region in the parent branch space */
	private static String makeNewOldRegionKey(String branch, String parentBranch, MatchRegion region, boolean isNew) {
		// The "o:" and "n:" prefixes keep old and new content of the same region under separate
		// keys.
		String prefix = "o:";
		if (isNew) {
			prefix = "n:";
		}
		return makeKey(branch,
				parentBranch + KEY_SEPARATOR + prefix + MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region));
	}

	/** Stores the contents of the given region path separated by given flag on the old (flag = false) or new (flag = true) */
	public void setContentForRegions(String branch, String parentBranch, List<MatchRegion> regions, boolean isNew)
			throws StorageException {
		// Skips the store write entirely for an empty list.
		if (regions.isEmpty()) {
			return;
		}

		PairList<String, MatchRegionContent> data = regions.stream().map(region -> {
			String key = makeNewOldRegionKey(branch, parentBranch, region, isNew);
			return new Pair<>(key, region.getContent());
		}).collect(PairList.toPairList());

		setValues(data);
	}

	/**
	 * Sets the {@link MethodInfoContainer} that have already been collected in a previous run and where therefore the
	 * analysis performed internally has already been carried out successfully.
	 */
	public void setAlreadyCollectedMethodContainers(CommitDescriptor currentCommit,
			HashMap<String, MethodInfoContainer> methodContainersByUniformPath) throws StorageException {
		setSerializable(currentCommit.getBranchName(), ALREADY_COLLECTED_METHOD_CONTAINERS_KEY, methodContainersByUniformPath);
	}

	/**
	 * Returns the map from uniform path to {@link MethodInfoContainer} of already analyzed containers in the current
	 * commit or empty {@link HashMap}, if no analyzed containers exist.
	 */
	public HashMap<String, MethodInfoContainer> getAlreadyCollectedMethodContainers(CommitDescriptor commit)
			throws StorageException {
		HashMap<String, MethodInfoContainer> result = getSerializable(commit.getBranchName(),
				ALREADY_COLLECTED_METHOD_CONTAINERS_KEY);
		// A missing entry returns a fresh empty map instead of null.
		return CollectionUtils.emptyIfNull(result, HashMap::new);
	}
}
