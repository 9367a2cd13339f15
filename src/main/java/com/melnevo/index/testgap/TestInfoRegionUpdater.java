package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Updates test information regarding regions (start and end line) of all methods. */
public class TestInfoRegionUpdater {

	private final TestInfoProcessorParameters parameters;

	/**
	 * Constructor.
	 */
	public TestInfoRegionUpdater(TestInfoProcessorParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Updates the last tested timestamps for all (changed) methods.
	 */
	public void updateLastTestedTimestamps() throws StorageException {
		if (!anyPartitionExists()) {
			// Skip update if no coverage has been uploaded yet. Otherwise, we might create
			// timestamps older than all
			// coverage previously uploaded by inferring them for methods whose body has
			// not been changed.
			return;
		}

		// Since method information within files has changed, we re-merge the affected
		// ones.
		parameters.getNewLastTestedIndex()
				.removeByUniformPath(parameters.getMethodInfoDelta().getAllKeysAsStrings());

		// Only a merge commit yields parents here; any other commit, or one without parent
		// information, takes the single-history path below.
		List<CommitDescriptor> parentCommits = getParentCommits();
		if (parentCommits.isEmpty()) {
			// Without parents, timestamps are inherited from the old indexes for changed files
			// only; unchanged entries stay as they are in the new index.
			adjustTestInfosForChangedFiles();
		} else {
			TestInfoMergeUtils.mergeTestInfos(parentCommits, parameters.getMethodInfoIndex(),
					parameters.getOldLastTestedIndexes(), parameters.getNewLastTestedIndex(),
					parameters.getAllOldPartitionToLastUpdateMaps());
		}
	}

	/**
	 * Returns an empty list unless the commit is a merge commit, so a commit with exactly one
	 * parent is not merged across parents.
	 */
	private List<CommitDescriptor> getParentCommits() {
		if (!(parameters.commit instanceof ParentedCommitDescriptor)) {
			return Collections.emptyList();
		}

		ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) parameters.commit;
		if (!parentedCommit.isMergeCommit()) {
			return Collections.emptyList();
		}
		return parentedCommit.getParentCommits();
	}

	/**
	 * True as soon as one old index has at least one partition; with no old indexes at all it
	 * returns false and the update is skipped.
	 */
	private boolean anyPartitionExists() throws StorageException {
		for (MethodLastTestedIndex oldTestInfoIndex : parameters.getOldLastTestedIndexes()) {
			if (!oldTestInfoIndex.getPartitions().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transfers test information from old files to newly added or changed methods.
	 */
	private void adjustTestInfosForChangedFiles() throws StorageException {
		List<String> changedFiles = parameters.getMethodInfoDelta().getAddedOrChangedKeysAsStrings();
		// Nothing was added or changed, so there is nothing to inherit and the new index is left
		// untouched.
		if (changedFiles.isEmpty()) {
			return;
		}
		List<AssociatedMethodInfo> addedOrChangedMethodInfos = parameters.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPaths(changedFiles);
		Map<AssociatedMethodInfo, Map<String, Long>> predecessorTimestamps = getPredecessorTimestamps(
				addedOrChangedMethodInfos);
		PairList<MethodLastTestedIndex.AccessKey, Long> keysAndTimestamps = new PairList<>();
		for (Entry<AssociatedMethodInfo, Map<String, Long>> methodWithPartitionAndTime : predecessorTimestamps
				.entrySet()) {
			AssociatedMethodInfo methodInfo = methodWithPartitionAndTime.getKey();
			Map<String, Long> maxTimestampByPartitions = methodWithPartitionAndTime.getValue();
			for (Entry<String, Long> maxTimestampByPartition : maxTimestampByPartitions.entrySet()) {
				keysAndTimestamps.add(new MethodLastTestedIndex.AccessKey(maxTimestampByPartition.getKey(),
						methodInfo.getUniformPath(), methodInfo.getAssociatedRegion()),
						maxTimestampByPartition.getValue());
			}
		}
		// Writing is skipped when no predecessor timestamps were found, for example when no old
		// index held any matching key.
		if (!keysAndTimestamps.isEmpty()) {
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(keysAndTimestamps, 0L);
		}
	}

	/**
	 * Computes timestamps inherited from old predecessor methods for each provided
	 * value.
	 */
	private Map<AssociatedMethodInfo, Map<String, Long>> getPredecessorTimestamps(
			List<AssociatedMethodInfo> methodInfos) throws StorageException {
		// The list position matches the position of the old index in getOldLastTestedIndexes(), so
		// both must be read with the same index.
		List<List<String>> keysToReadTimestampsFromPerOldIndex = prepareListsForTimestampKeys();
		// Map from associated methods to a map from partition to the newest timestamp
		// found for this partition.
		Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod = new HashMap<>();
		// A key maps to the last method registered for it; if two methods share a predecessor key,
		// only the later one receives its timestamps.
		Map<String, AssociatedMethodInfo> keyToMethodInfoMapping = new HashMap<>();

		fillKeysToReadAndLookupMaps(keysToReadTimestampsFromPerOldIndex, keyToMethodInfoMapping,
				newestTimestampsByPartitionAndMethod, methodInfos);

		for (int i = 0; i < parameters.getOldLastTestedIndexes().length; i++) {
			MethodLastTestedIndex oldLastTestedIndex = parameters.getOldLastTestedIndexes()[i];
			// Each old index is queried with its own partition update map, taken from the same
			// position i.
			List<AssociatedMethodTimestamp> timestampContainers = oldLastTestedIndex.getTimestampsForMethodKeys(
					keysToReadTimestampsFromPerOldIndex.get(i), parameters.getOldPartitionToLastUpdateMap(i));
			for (AssociatedMethodTimestamp associatedMethodTimestamp : timestampContainers) {
				AssociatedMethodInfo methodInfo = keyToMethodInfoMapping
						.get(TestInfoMergeUtils.getMethodKey(associatedMethodTimestamp));
				// This map always exists because fillKeysToReadAndLookupMaps registers an empty
				// map for every method before any lookup.
				Map<String, Long> newestTimestampByPartition = newestTimestampsByPartitionAndMethod.get(methodInfo);

				// keep the newest timestamp found per partition
				newestTimestampByPartition.merge(associatedMethodTimestamp.getPartition(),
						associatedMethodTimestamp.getTimestamp(), Math::max);
			}
		}
		return newestTimestampsByPartitionAndMethod;
	}

	/**
	 * Fills the maps with the required keys.
	 */
	private void fillKeysToReadAndLookupMaps(List<List<String>> keysToReadTimestampsFromPerOldIndex,
			Map<String, AssociatedMethodInfo> keyToMethodInfoMapping,
			Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod,
			List<AssociatedMethodInfo> methodInfos) {
		for (AssociatedMethodInfo associatedMethodInfo : methodInfos) {
			List<String> keysToReadTimestampFrom = getKeysToReadTimestampFrom(associatedMethodInfo);
			for (int oldIndex = 0; oldIndex < parameters.getOldLastTestedIndexes().length; oldIndex++) {
				// This assumes the key list is at least as long as the number of old indexes; a
				// shorter list throws IndexOutOfBoundsException.
				String key = keysToReadTimestampFrom.get(oldIndex);
				if (key != null) {
					keysToReadTimestampsFromPerOldIndex.get(oldIndex).add(key);
					keyToMethodInfoMapping.put(key, associatedMethodInfo);
				}
			}
			// Registered even when no key was collected, so the method still appears in the result
			// with an empty partition map.
			newestTimestampsByPartitionAndMethod.put(associatedMethodInfo, new HashMap<>());
		}
	}

	/**
	 * Prepares one list per old last tested index to store the keys we need to
	 * look up in that index.
	 */
	private List<List<String>> prepareListsForTimestampKeys() {
		List<List<String>> keysToReadTimestampsFromPerOldIndex = new ArrayList<>();
		for (int i = 0; i < parameters.getOldLastTestedIndexes().length; i++) {
			keysToReadTimestampsFromPerOldIndex.add(new ArrayList<>());
		}
		return keysToReadTimestampsFromPerOldIndex;
	}

	/**
	 * For each old index, there might be a key storing the inherited last tested
	 * timestamp for this body. If the current method has been changed in the
	 * current commit and has predecessors, then we return the predecessor keys
	 * instead of its own key.
	 */
	private List<String> getKeysToReadTimestampFrom(AssociatedMethodInfo methodInfo) {
		List<String> predecessorKeys = methodInfo.extractPredecessorKeys();

		// for a method that has changed in the current commit, we need to read
		// timestamps from its potential
		// predecessors.
		if (methodInfo.getLastInfoUpdateCommit().equals(parameters.commit) && !predecessorKeys.isEmpty()) {
			return predecessorKeys;
		}
		// Yields a single key, so this path covers only the first old index in the per-index loop.
		return Collections.singletonList(methodInfo.getKey());
	}

}
