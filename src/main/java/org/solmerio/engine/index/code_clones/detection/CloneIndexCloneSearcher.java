package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Finds the clones (without gaps) of a set of elements from the chunks stored in the clone index. Two regions are
 * clones if they are covered by runs of consecutive chunks with pairwise equal hashes; a run of n chunks of length
 * l covers n + l - 1 units. For each chunk of the searched elements, the runs starting there are grouped into clone
 * classes: one class per distinct run length, holding all regions whose run is at least that long. Classes that
 * could be extended to the left (i.e. that are reported from the chunk before as well) are skipped.
 */
/* package */ class CloneIndexCloneSearcher {

	/** The paths of the elements whose clones are searched. */
	private final Set<String> uniformPaths;

	/** The reporter the clone classes are passed to. */
	private final ICloneClassReporter reporter;

	/** The minimal length of clones in units. */
	private final int minLength;

	/** The length of chunks in units. */
	private final int chunkLength;

	/** The chunks by their hash. */
	private final Map<MD5Digest, List<CloneChunk>> chunksByHash = new HashMap<>();

	/** The chunks by the path of their element and their first unit index. */
	private final Map<String, TreeMap<Integer, CloneChunk>> chunksByPathAndIndex = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param chunks
	 *            all chunks whose hash occurs at least twice and is that of a chunk of the searched elements.
	 */
	/* package */ CloneIndexCloneSearcher(Set<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			List<CloneChunk> chunks, int chunkLength) {
		this.uniformPaths = uniformPaths;
		this.reporter = reporter;
		this.minLength = minLength;
		this.chunkLength = chunkLength;
		for (CloneChunk chunk : chunks) {
			chunksByHash.computeIfAbsent(chunk.getChunkHash(), hash -> new ArrayList<>()).add(chunk);
			chunksByPathAndIndex.computeIfAbsent(chunk.getOriginId(), path -> new TreeMap<>())
					.put(chunk.getFirstUnitIndex(), chunk);
		}
	}

	/** Reports the clone classes containing regions of the searched elements. */
	/* package */ void reportClones() throws SolmeRioException {
		for (String uniformPath : new TreeSet<>(uniformPaths)) {
			TreeMap<Integer, CloneChunk> chunks = chunksByPathAndIndex.get(uniformPath);
			if (chunks == null) {
				continue;
			}
			for (CloneChunk chunk : chunks.values()) {
				reportClonesStartingAt(chunk);
			}
		}
	}

	/** Reports the clone classes whose region in the element of the chunk starts with the chunk. */
	private void reportClonesStartingAt(CloneChunk start) throws SolmeRioException {
		List<CloneChunk> candidates = new ArrayList<>();
		List<Integer> runLengths = new ArrayList<>();
		List<Boolean> leftMaximal = new ArrayList<>();
		for (CloneChunk candidate : chunksByHash.getOrDefault(start.getChunkHash(), List.of())) {
			if (candidate.equals(start)) {
				continue;
			}
			int runLength = 1;
			while (matchesAtDistance(start, candidate, runLength)) {
				runLength++;
			}
			candidates.add(candidate);
			runLengths.add(runLength);
			leftMaximal.add(!matchesAtDistance(start, candidate, -1));
		}

		for (int runLength : new TreeSet<>(runLengths).descendingSet()) {
			int normalizedLength = runLength + chunkLength - 1;
			if (normalizedLength < minLength) {
				break;
			}
			List<CloneChunk> members = new ArrayList<>();
			boolean anyLeftMaximal = false;
			for (int i = 0; i < candidates.size(); i++) {
				if (runLengths.get(i) >= runLength) {
					members.add(candidates.get(i));
					anyLeftMaximal |= leftMaximal.get(i);
				}
			}
			if (!anyLeftMaximal || !reporter.shouldReport(normalizedLength, members.size() + 1)) {
				continue;
			}
			CloneClass cloneClass = new CloneClass(normalizedLength);
			cloneClass.add(createClone(start, runLength));
			for (CloneChunk member : members) {
				cloneClass.add(createClone(member, runLength));
			}
			reporter.report(cloneClass);
		}
	}

	/**
	 * Returns whether the chunks at the given distance (in units) from the two chunks, in their respective
	 * elements, exist and have equal hashes.
	 */
	private boolean matchesAtDistance(CloneChunk first, CloneChunk second, int distance) {
		CloneChunk firstChunk = getChunk(first.getOriginId(), first.getFirstUnitIndex() + distance);
		CloneChunk secondChunk = getChunk(second.getOriginId(), second.getFirstUnitIndex() + distance);
		return firstChunk != null && secondChunk != null
				&& firstChunk.getChunkHash().equals(secondChunk.getChunkHash());
	}

	/** Returns the chunk of the element starting at the unit index, or {@code null}. */
	private CloneChunk getChunk(String uniformPath, int firstUnitIndex) {
		TreeMap<Integer, CloneChunk> chunks = chunksByPathAndIndex.get(uniformPath);
		if (chunks == null) {
			return null;
		}
		return chunks.get(firstUnitIndex);
	}

	/** Creates the clone covered by the run of the given number of chunks starting with the given one. */
	private Clone createClone(CloneChunk start, int runLength) {
		CloneChunk end = getChunk(start.getOriginId(), start.getFirstUnitIndex() + runLength - 1);
		return CloneChunkUtils.createClone(start, end, chunkLength, 0);
	}
}
