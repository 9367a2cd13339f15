package org.solmerio.engine.index.repository.history.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/** Performs a content-based matching. */
public class CloneBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/**
	 * Threshold used for matching added paths to deleted paths.
	 * {@see #getMatchedCoverage}
	 */
	private static final double CLONE_THRESHOLD_1 = 0.7;

	/**
	 * Threshold used for check if two paths are clones.
	 * {@see #getMatchedCoverage}
	 */
	private static final double CLONE_THRESHOLD_2 = 0.6;

	/** The clones for the current versions. */
	private final CloneChunkByPathIndex byPathIndexHead;

	/** Clone provider. */
	private final CloneChunkByHashIndex byHashIndexParent;

	/** Current commit. */
	private final ParentedCommitDescriptor commit;

	/** Constructor. */
	public CloneBasedElementHistoryMatcher(
			CloneChunkByPathIndex byPathIndexHead,
			CloneChunkByHashIndex byHashIndexParent,
			ParentedCommitDescriptor commit) {
		this.byPathIndexHead = byPathIndexHead;
		this.byHashIndexParent = byHashIndexParent;
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths,
			Set<String> deletedPaths) throws StorageException {

		Map<String, ElementHistoryEntry> matches = new HashMap<>();
		
		// The list fixes an order, so addedPathsChunks.get(i) belongs to addedPathsList.get(i).
		List<String> addedPathsList = new ArrayList<>(addedPaths); 
		List<CloneChunkList> addedPathsChunks = byPathIndexHead.getChunksForElements(addedPathsList);

		// Get all Chunks from index according to their hash
		Map<MD5Digest, CloneChunkList> allChunksByHash = mapAllChunksByHash(addedPathsChunks);

		for (int i = 0; i < addedPathsList.size(); i++) {
			CloneChunkList addedPathChunks = addedPathsChunks.get(i);
			
			// Build map containing all files that have chunks copied from the added path
			ListMap<String, CloneChunk> chunksByPath = getChunksFromCopiesByPath(allChunksByHash, addedPathChunks);
			
			// Match with the path with greatest coverage
			double bestCoverage = 0;
			String bestPath = null;

			for (String oldPath : chunksByPath.getKeys()) {
				CloneChunkList oldPathChunks = new CloneChunkList(chunksByPath.getCollection(oldPath));
				// Coverage is -1 unless both sides reach 0.6. Because bestCoverage starts at 0,
				// only positive coverages can be chosen.
				double coverage = getMatchedCoverage(addedPathChunks, oldPathChunks,
						byPathIndexHead.getChunkLength(), CLONE_THRESHOLD_2);
				if (coverage > bestCoverage) {
					bestCoverage = coverage;
					bestPath = oldPath;
				}
			}

			// The best candidate must still cover more than 70% of the added element. For example,
			// 0.65 passes the pairwise 0.6 check but is not accepted as a match.
			if (bestCoverage > CLONE_THRESHOLD_1) {
				matches.put(addedPathsList.get(i), new ElementHistoryEntry(
						bestPath, commit.getFirstParentCommit(), commit));
			}
		}

		return matches;
	}
	
	/** Get all Chunks from index according to their hash from the previous state (= parent commit) */
	private Map<MD5Digest, CloneChunkList> mapAllChunksByHash(List<CloneChunkList> addedPathsChunks)
			throws StorageException {
		List<MD5Digest> allHashes = getDistinctChunkHashes(addedPathsChunks);
		List<CloneChunkList> allCloneChunks = byHashIndexParent.getChunksForHashes(allHashes);

		Map<MD5Digest, CloneChunkList> allChunksByHash = new HashMap<>();
		for (int i = 0; i < allHashes.size(); i++) {
			// getChunksForHashes returns one list per hash, in the same order as allHashes.
			allChunksByHash.put(allHashes.get(i), allCloneChunks.get(i));
		}
		
		return allChunksByHash;
	}

	/** Collect all distinct Chunk hashes */
	private static List<MD5Digest> getDistinctChunkHashes(List<CloneChunkList> addedPathsChunks) {
		return addedPathsChunks.stream().flatMap(Collection::stream)
				.map(CloneChunk::getChunkHash).distinct().collect(Collectors.toList());
	}

	/** Build map containing all files that have chunks copied from the added path */
	private static ListMap<String, CloneChunk> getChunksFromCopiesByPath(
			Map<MD5Digest, CloneChunkList> allChunksByHash, CloneChunkList addedPathChunks) {
		ListMap<String, CloneChunk> chunksByPath = new ListMap<>();
		
		for (MD5Digest hash : addedPathChunks.getIncludedHashes()) {
			// Every hash of the added path is a key in the map, since it was built from the
			// distinct hashes of all added paths.
			for (CloneChunk chunk : allChunksByHash.get(hash)) {
				// Chunks are grouped by origin id, which is taken to be the old element's path.
				chunksByPath.add(chunk.getOriginId(), chunk);
			}
		}
		return chunksByPath;
	}

	/**
	 * Determines the fraction of the new element covered by chunks whose hashes
	 * also occur in the old element. The size of a chunk is given by
	 * chunkLength.
	 * 
	 * @return the coverage of the new element if both the new and the old
	 *         element are covered at least by the given threshold, -1
	 *         otherwise
	 */
	public static double getMatchedCoverage(CloneChunkList newElementChunks,
			CloneChunkList oldElementChunks, int chunkLength, double threshold) {
		if (CollectionUtils.isNullOrEmpty(newElementChunks)
				|| CollectionUtils.isNullOrEmpty(oldElementChunks)) {
			// Empty or null chunk lists give -1, so elements without chunks never match.
			return -1.0;
		}

		Set<MD5Digest> commonHashes = CollectionUtils.intersectionSet(
				newElementChunks.getIncludedHashes(),
				oldElementChunks.getIncludedHashes());

		if (commonHashes.isEmpty()) {
			return -1;
		}

		double coverageNew = determineCoverage(newElementChunks, commonHashes, chunkLength);
		double coverageOld = determineCoverage(oldElementChunks, commonHashes, chunkLength);

		// Both thresholds are required, so a small new file fully contained in a large old one
		// does not match, nor does the reverse.
		if (coverageNew >= threshold && coverageOld >= threshold) {
			return coverageNew;
		}

		return -1;
	}

	/** Folds all clones into a single normalized coverage value. */
	private static double determineCoverage(CloneChunkList elementChunks,
			Set<MD5Digest> commonHashes, int chunkLength) {

		// Count all covered positions once (there may be duplicates)
		RegionSet clonedRegions = new RegionSet();
		// Overlapping chunk regions are merged so each unit counts once. For example, with
		// chunkLength 5, chunks at units 0 and 2 cover units 0 to 6, which is 7 positions, not 10.
		clonedRegions.addAll(CollectionUtils.filterAndMap(elementChunks,
				chunk -> commonHashes.contains(chunk.getChunkHash()),
				chunk -> new Region(chunk.getFirstUnitIndex(),
						chunk.getFirstUnitIndex() + chunkLength - 1)));

		// The element's unit count is read from any chunk, which assumes all chunks of a list
		// carry the same element size.
		return clonedRegions.getPositionCount()
				/ ((double) CollectionUtils.getAny(elementChunks)
						.getElementUnits());
	}
}
