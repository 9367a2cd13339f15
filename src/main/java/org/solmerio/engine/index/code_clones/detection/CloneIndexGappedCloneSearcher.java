package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;

/**
 * Finds the clones with gaps of one element from the chunks stored in the clone index. A chunk of the element and
 * an equal chunk elsewhere form a matching pair; pairs with the same other element are chained (in increasing
 * order in both elements) as long as the distance to the previous pair is small. A distance of more than one unit
 * is a gap: the units in between differ. Each chain covering enough units is reported as a clone class of the two
 * regions.
 */
/* package */ class CloneIndexGappedCloneSearcher {

	/** The path of the element whose clones are searched. */
	private final String uniformPath;

	/** The reporter the clone classes are passed to. */
	private final ICloneClassReporter reporter;

	/** The minimal length of clones in units. */
	private final int minLength;

	/**
	 * For each unit index of the element, the chunks (sorted, including the element's own) having the hash of the
	 * element's chunk starting there; empty if there is no such chunk or its hash is unique.
	 */
	private final List<CloneChunkList> orderedChunks;

	/** The length of chunks in units. */
	private final int chunkLength;

	/**
	 * The maximal distance (in units) between two chained pairs in either element. A changed unit breaks all
	 * chunks containing it, so a gap of g units leaves a distance of g + chunk length; gaps of up to one chunk
	 * length are bridged.
	 */
	private final int maxDistance;

	/** Constructor. */
	/* package */ CloneIndexGappedCloneSearcher(String uniformPath, ICloneClassReporter reporter, int minLength,
			List<CloneChunkList> orderedChunks, int chunkLength) {
		this.uniformPath = uniformPath;
		this.reporter = reporter;
		this.minLength = minLength;
		this.orderedChunks = orderedChunks;
		this.chunkLength = chunkLength;
		this.maxDistance = 2 * chunkLength;
	}

	/** Reports the clone classes of the element. */
	/* package */ void reportClones() throws SolmeRioException {
		Map<String, List<ChunkPair>> pairsByOtherPath = new TreeMap<>();
		for (int index = 0; index < orderedChunks.size(); index++) {
			CloneChunk ownChunk = findOwnChunk(orderedChunks.get(index), index);
			if (ownChunk == null) {
				continue;
			}
			for (CloneChunk other : orderedChunks.get(index)) {
				if (other != ownChunk) {
					pairsByOtherPath.computeIfAbsent(other.getOriginId(), path -> new ArrayList<>())
							.add(new ChunkPair(ownChunk, other));
				}
			}
		}

		for (List<ChunkPair> pairs : pairsByOtherPath.values()) {
			pairs.sort(Comparator.comparingInt(ChunkPair::ownIndex).thenComparingInt(ChunkPair::otherIndex));
			reportChains(pairs);
		}
	}

	/** Returns the element's own chunk starting at the index from the list, or {@code null}. */
	private CloneChunk findOwnChunk(CloneChunkList chunks, int index) {
		for (CloneChunk chunk : chunks) {
			if (chunk.getFirstUnitIndex() == index && chunk.getOriginId().equals(uniformPath)) {
				return chunk;
			}
		}
		return null;
	}

	/** Chains the sorted pairs (all with the same other element) and reports the long enough chains. */
	private void reportChains(List<ChunkPair> pairs) throws SolmeRioException {
		Set<ChunkPair> chained = new HashSet<>();
		for (int i = 0; i < pairs.size(); i++) {
			ChunkPair first = pairs.get(i);
			if (chained.contains(first)) {
				continue;
			}
			chained.add(first);
			ChunkPair last = first;
			int gapCount = 0;
			for (int j = i + 1; j < pairs.size(); j++) {
				ChunkPair next = pairs.get(j);
				if (next.ownIndex() - last.ownIndex() > maxDistance) {
					break;
				}
				if (chained.contains(next) || next.ownIndex() == last.ownIndex() || next.otherIndex() <= last.otherIndex()
						|| next.otherIndex() - last.otherIndex() > maxDistance) {
					continue;
				}
				if (next.ownIndex() - last.ownIndex() != 1 || next.otherIndex() - last.otherIndex() != 1) {
					gapCount++;
				}
				chained.add(next);
				last = next;
			}
			reportChain(first, last, gapCount);
		}
	}

	/** Reports the clone class of the chain from the first to the last pair if it is long and valid enough. */
	private void reportChain(ChunkPair first, ChunkPair last, int gapCount) throws SolmeRioException {
		int ownLength = last.ownIndex() - first.ownIndex() + chunkLength;
		int otherLength = last.otherIndex() - first.otherIndex() + chunkLength;
		int normalizedLength = Math.min(ownLength, otherLength);
		if (normalizedLength < minLength) {
			return;
		}
		if (first.other.getOriginId().equals(uniformPath)) {
			// within the element, report each pair of regions once and only if they do not overlap
			if (first.otherIndex() <= first.ownIndex() || first.otherIndex() < first.ownIndex() + ownLength) {
				return;
			}
		}
		if (!reporter.shouldReport(normalizedLength, 2)) {
			return;
		}
		CloneClass cloneClass = new CloneClass(normalizedLength);
		cloneClass.add(CloneChunkUtils.createClone(first.own, last.own, chunkLength, gapCount));
		cloneClass.add(CloneChunkUtils.createClone(first.other, last.other, chunkLength, gapCount));
		reporter.report(cloneClass);
	}

	/** A chunk of the element and an equal chunk (of the same or another element). */
	private static final class ChunkPair {

		/** The chunk of the element. */
		private final CloneChunk own;

		/** The equal chunk. */
		private final CloneChunk other;

		/** Constructor. */
		private ChunkPair(CloneChunk own, CloneChunk other) {
			this.own = own;
			this.other = other;
		}

		/** Returns the unit index of the element's chunk. */
		private int ownIndex() {
			return own.getFirstUnitIndex();
		}

		/** Returns the unit index of the equal chunk. */
		private int otherIndex() {
			return other.getFirstUnitIndex();
		}
	}
}
