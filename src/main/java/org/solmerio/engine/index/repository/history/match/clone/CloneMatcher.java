package org.solmerio.engine.index.repository.history.match.clone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.index.Chunk;
import org.solmerio.engine.code_clones.index.ChunkList;
import org.solmerio.engine.code_clones.index.ChunkUtils;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.ITimestampFilter;
import org.solmerio.engine.index.base.TimestampedIndexUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Utility class for finding similarity between a file and others in the clone index. The "clone index" should contain
 * both the source and destination file to conduct the cross check.
 */
public class CloneMatcher {

	/** The store containing the clone index. */
	private final ICloneIndexStore cloneIndexStore;

	/** The configured options of the clone index. */
	private final PersistedOptions options;

	/**
	 * Clone threshold to consider it a copy operation. Compares clone in units to file size in units.
	 */
	private final double threshold1;

	/** Clone threshold to accept on the reverse check of the clone detection. */
	private final double threshold2;

	/** Already computed file size in units. */
	private final Map<String, Integer> fileSizeInUnits;

	/** The RepositoryLogIndex to access timestamps. */
	private final RepositoryLogIndex repositoryLogIndex;

	/** Constructor. */
	public CloneMatcher(ICloneIndexStore cloneIndexStore, PersistedOptions options,
			double threshold1, double threshold2, Map<String, Integer> fileSizeInUnits, RepositoryLogIndex repositoryLogIndex) {
		this.cloneIndexStore = cloneIndexStore;
		this.options = options;
		this.threshold1 = threshold1;
		this.threshold2 = threshold2;
		this.fileSizeInUnits = fileSizeInUnits;
		this.repositoryLogIndex = repositoryLogIndex;
	}

	/**
	 * Finds a match for the given file in the cloneIndexStore file. If a match is found, an entry is put into
	 * {@code matches}. The returned value indicates the result.
	 */
	public boolean findMatch(String file, Map<String, ElementHistoryEntry> matches, long timestamp)
			throws SolmeRioException {
		List<Chunk> chunks = cloneIndexStore.getChunksByOrigin(file);

		if (chunks == null) {
			return false;
		}

		// The file must be in the store already, from insertFileIntoCloneIndex, or no chunks are
		// found and false is returned.
		Map<String, Integer> cloneMap = createCloneMap(file, ChunkUtils.obtainOrderedChunks(cloneIndexStore, chunks));
		Map<String, Double> cloneCoverageMap = createCloneCoverageMap(file, cloneMap);
		String bestMatch = findMaximumCoverage(cloneCoverageMap);

		// Both directions must agree: coverage of the new file by the source above threshold1 and
		// of the source by the new file above threshold2. Example: 80 of 100 units cloned gives
		// 0.8.
		if (bestMatch != null && cloneCoverageMap.get(bestMatch) > threshold1 && crossCheck(file, bestMatch)) {
			// The origin timestamp is the revision before the current one, where the source is
			// taken to have existed.
			matches.put(file, new ElementHistoryEntry(bestMatch, getTimestampOfPreviousRevision(timestamp), timestamp));
			return true;
		}

		return false;
	}

	/**
	 * @param timestamp
	 *            Current timestamp.
	 * @return Timestamp of the previous revision.
	 */
	private long getTimestampOfPreviousRevision(long timestamp)
			throws StorageException {

		ITimestampFilter<RepositoryLogEntry> defaultFilter = new ITimestampFilter<RepositoryLogEntry>() {
			@Override
			public List<? extends RepositoryLogEntry> filter(List<? extends RepositoryLogEntry> entries) {
				return new ArrayList<>(entries);
			}
		};

		// Asks for exactly one log entry older than the timestamp; with no earlier revision the
		// assertion below fails.
		List<RepositoryLogEntry> logEntries = TimestampedIndexUtils.obtainEntriesOlder(1, timestamp, repositoryLogIndex,
				defaultFilter);
		CCSMAssert.isTrue(logEntries.size() == 1, "Was expecting exactly one entry.");

		return logEntries.get(0).getTimestamp();
	}

	/**
	 * Creates a map where the keys are origins and the value is the number of unit indices of that origin that are
	 * cloned with the ones in the input file.
	 */
	private Map<String, Integer> createCloneMap(String file, List<ChunkList> orderedChunks) throws StorageException {
		Map<String, Set<Integer>> clonedUnits = new HashMap<>();

		for (ChunkList chunkList : orderedChunks) {
			for (Chunk chunk : chunkList) {
				// Chunks of the file itself are skipped so it cannot match itself.
				if (!chunk.getOriginId().equals(file)) {
					clonedUnits.put(chunk.getOriginId(), getOrCreateUnitIndicesForChunk(chunk, clonedUnits));
				}
			}
		}

		Map<String, Integer> cloneMap = new HashMap<>();
		for (String key : clonedUnits.keySet()) {
			// Sets count every unit once, even where chunks overlap. Example: chunk length 5 with
			// chunks at 0 and 2 covers units 0 to 6, so 7.
			cloneMap.put(key, clonedUnits.get(key).size());
		}

		return cloneMap;
	}

	/**
	 * Normalizes the given clone map on the file size. Returns a map from origins to clone coverage.
	 */
	private Map<String, Double> createCloneCoverageMap(String file, Map<String, Integer> cloneMap)
			throws SolmeRioException {
		Map<String, Double> coverageMap = new HashMap<>();

		for (String key : cloneMap.keySet()) {
			// Divided by the size of the file being checked, not the other origin. Example: 35
			// cloned units in a 50-unit file give 0.7.
			coverageMap.put(key, (double) cloneMap.get(key) / getFileSize(file));
		}

		return coverageMap;
	}

	/** Creates a set of token element indices that are cloned in the given {@code chunk}. */
	private Set<Integer> getOrCreateUnitIndicesForChunk(Chunk chunk, Map<String, Set<Integer>> clonedUnits)
			throws StorageException {
		Set<Integer> unitIndices;
		if (clonedUnits.containsKey(chunk.getOriginId())) {
			unitIndices = clonedUnits.get(chunk.getOriginId());
		} else {
			unitIndices = new HashSet<>();
		}

		// Each chunk covers chunkLength units from its first unit index.
		for (int i = chunk.getFirstUnitIndex(); i < chunk.getFirstUnitIndex() + options.getChunkLength(); i++) {
			unitIndices.add(i);
		}

		return unitIndices;
	}

	/** Determines if the reverse matching with {@code source} leads to high similarity with {@code destination}. */
	private boolean crossCheck(String destination, String source) throws SolmeRioException {
		List<Chunk> chunks = cloneIndexStore.getChunksByOrigin(source);

		if (chunks == null) {
			throw new SolmeRioException("Cross check failed unexpectedly.");
		}

		List<ChunkList> orderedChunks = ChunkUtils.obtainOrderedChunks(cloneIndexStore, chunks);
		Map<String, Double> cloneCoverageMap = createCloneCoverageMap(source, createCloneMap(source, orderedChunks));

		// Unboxing fails with an exception if the destination never shows up among the source's
		// clones.
		return cloneCoverageMap.get(destination) > threshold2;
	}

	/**
	 * Tries to maximize the copy coverage based on the pre-calculated {@code cloneMap}. Returns null if no origin has a
	 * positive coverage.
	 */
	private static String findMaximumCoverage(Map<String, Double> cloneMap) {
		double max = 0;
		String pathForMax = null;
		for (String path : cloneMap.keySet()) {
			// Strict comparison from zero: ties keep the first path found in map iteration order,
			// and zero coverage never wins.
			if (cloneMap.get(path) > max) {
				max = cloneMap.get(path);
				pathForMax = path;
			}
		}
		return pathForMax;
	}

	/** Returns the file size in units. */
	private int getFileSize(String file) throws SolmeRioException {
		// Files inserted this run use the cached size; others fall back to the size stored in
		// their chunks.
		if (fileSizeInUnits.keySet().contains(file)) {
			return fileSizeInUnits.get(file);
		}

		return calculateUnitSize(file);
	}

	/** Calculates and returns the unit size of {@code file}. */
	private int calculateUnitSize(String file) throws SolmeRioException {
		List<Chunk> chunks = cloneIndexStore.getChunksByOrigin(file);
		CCSMAssert.isFalse(chunks == null || chunks.isEmpty(),
				"Chunks should not be null or empty at this point!");
		return chunks.get(0).getElementUnits();
	}
}
