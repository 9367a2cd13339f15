package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utilities to copy the {@link AssociatedMethodTimestamp}s from predecessors of
 * the current set of {@link MethodInfo}s to the new state of the
 * {@link MethodLastTestedIndex}.
 */
public class TestInfoMergeUtils {

	/**
	 * This method updates the test timestamp of all methods in the new
	 * test-info index with the timestamps of the old test-info indexes of all
	 * predecessors.
	 *
	 * @param MethodLastTestedIndexesOfParents index with the old test-info entries of the parent commits
	 * @param newMethodLastTestedIndex  index with the new test-info entries
	 */
	public static void mergeTestInfos(
			List<CommitDescriptor> parentCommits,
			MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex[] MethodLastTestedIndexesOfParents,
			MethodLastTestedIndex newMethodLastTestedIndex,
			List<Map<String, Long>> oldPartitionToLastUpdateMaps)
			throws StorageException {

		// Branch i must correspond to MethodLastTestedIndexesOfParents[i] and
		// oldPartitionToLastUpdateMaps.get(i). All three lists are indexed together.
		List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);

		List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(methodInfoIndex);

		// Retrieve all needed test information
		List<AssociatedMethodTimestamp> testInfos = getTestInfosOfPredecessors(MethodLastTestedIndexesOfParents, methodInfos, branches, oldPartitionToLastUpdateMaps);

		// Store that information in the new index
		storeLatestTimestamp(newMethodLastTestedIndex, testInfos);
	}

	/** Retrieves all {@link AssociatedMethodInfo}s of a {@link MethodInfoIndex}. */
	private static List<AssociatedMethodInfo> getAllMethodInfos(
			MethodInfoIndex methodInfoIndex) throws StorageException {
		List<AssociatedMethodInfo> methodInfos = new ArrayList<>();
		// Every method of every file is loaded into memory, so memory use grows with the size of
		// the whole index.
		methodInfoIndex.getAllEntries().forEach((methodKey, methodInfoContainer) ->
				methodInfos.addAll(methodInfoContainer.getAllMethodInfos(methodKey)));
		return methodInfos;
	}

	/**
	 * Queries the predecessor index of each branch for the timestamps of the
	 * predecessors of the given methods on that branch.
	 */
	private static List<AssociatedMethodTimestamp> getTestInfosOfPredecessors(
			MethodLastTestedIndex[] oldMethodLastTestedIndexes,
			List<AssociatedMethodInfo> methods,
			List<String> branches,
			List<Map<String, Long>> oldPartitionToLastUpdateMaps)
			throws StorageException {
		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();
		// The loop runs over the branches, so the index array and the map list need at least as
		// many entries as there are parent commits.
		for (int i = 0; i < branches.size(); i++) {
			timestampsForMethodKeys.addAll(getPredecessorTimestampsAndUpdateKey(
					oldMethodLastTestedIndexes[i], methods,
					branches.get(i), oldPartitionToLastUpdateMaps.get(i)));
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Returns a list of method timestamps associated with the correct predecessor
	 * from the given {@link MethodLastTestedIndex}, assuming the given methods
	 * with their predecessor information are up to date with the given index.
	 */
	private static List<AssociatedMethodTimestamp> getPredecessorTimestampsAndUpdateKey(
			MethodLastTestedIndex oldMethodLastTestedIndex, List<AssociatedMethodInfo> methods,
			String branch,
			Map<String, Long> oldPartitionToLastUpdateMap)
			throws StorageException {
		// If two methods name the same predecessor key on a branch, the later one overwrites the
		// earlier one and only it receives the old timestamp.
		Map<String, AssociatedMethodInfo> predecessorsToMethodsMap =
				TestInfoMergeUtils.getPredecessorsOnBranch(methods, branch);
		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();
		for (AssociatedMethodTimestamp timestamp :
				oldMethodLastTestedIndex.getTimestampsForMethodKeys(
						new ArrayList<>(predecessorsToMethodsMap.keySet()),
						oldPartitionToLastUpdateMap)) {
			String methodKey = getMethodKey(timestamp);
			AssociatedMethodInfo method = predecessorsToMethodsMap.get(methodKey);
			// Each old timestamp is re-associated with the current method, so it is stored under
			// the method's new location rather than the predecessor's.
			AssociatedMethodTimestamp updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
			timestampsForMethodKeys.add(updatedMethodTimestamp);
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Produces a method key from the given {@link AssociatedMethodTimestamp}.
	 * Used to match old {@link MethodLastTestedIndex} entries to the {@link MethodInfoIndex}.
	 */
	public static String getMethodKey(AssociatedMethodTimestamp timestamp) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(timestamp.getUniformPath(),
				timestamp.getAssociatedRegion());
	}

	/**
	 * Returns a map of {@link MethodInfoIndex} keys of the predecessors on the given branch
	 * to the corresponding {@link AssociatedMethodInfo}. Methods without a
	 * predecessor on the branch are skipped.
	 *
	 * @param methods      The methods for which to find the predecessors.
	 * @param branch the branch to find predecessors on
	 * @return a map from predecessor keys to the {@link AssociatedMethodInfo} that point to it
	 */
	private static Map<String, AssociatedMethodInfo> getPredecessorsOnBranch(
			List<AssociatedMethodInfo> methods,
			String branch) {
		Map<String, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch =
					method.extractPredecessorInBranch(branch);
			if (predecessorInBranch != null) {
				// The key is the predecessor's MethodInfoIndex key, in the same format that
				// getMethodKey builds from old index entries.
				predecessors.put(predecessorInBranch.getSecond(), method);
			}
		}
		return predecessors;
	}

	/** Stores the latest timestamp for all methods from all predecessors. */
	private static void storeLatestTimestamp(
			MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTimestamp> testInfosFromAllPredecessors)
			throws StorageException {
		// When several parents report the same method, the latest timestamp wins. For example, 120
		// and 90 give 120.
		Map<MethodLastTestedIndex.AccessKey, Long> maxima =
				testInfosFromAllPredecessors
						.stream().collect(Collectors.toMap(
								info -> new MethodLastTestedIndex.AccessKey(
										info.getPartition(), info.getUniformPath(),
										info.getAssociatedRegion()),
								AssociatedMethodTimestamp::getTimestamp, Math::max));
		PairList<MethodLastTestedIndex.AccessKey, Long> lastTestedTimestamps = new PairList<>(maxima);
		// A base timestamp of 0 is used here because these are inherited values, not test results
		// from the current commit.
		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, 0);
	}
}
