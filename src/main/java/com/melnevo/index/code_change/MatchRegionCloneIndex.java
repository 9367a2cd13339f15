package com.melnevo.index.code_change;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores hash values according to their branch-parent branch pair for method regions. This is used to
 * determine how likely a region matches any of the stored regions. It does so by calculating a penalty for each
 * possibly matching candidate by adding up the difference in occurrences of a particular hash in the region to match
 * and all candidates (identical hashes are irrelevant). For every hash hi in the region to be matched, it determines a
 * clone candidate A as valid hit, if: (ci - cA) + sum(cj - cA) 1<j<=i <= 4, for the number of occurrences of hi, ci, in
 * the region to match with, and the known hash frequency of A, cA. After all hashes of the region to match have been
 * considered for a clone candidate A, the clone with the smallest penalty value, if that penalty is less than half the
 * number of the region's unique hash values, is chosen as best matching for this region.
 */
@Index(name = MatchRegionCloneIndex.INDEX_NAME)
public class MatchRegionCloneIndex extends TemporaryIndexBase<MatchRegion> {

	/** Name used for the index. */
	public static final String INDEX_NAME = "match-region-clones";

	/** controls the classification factor for a clone (see index doc) */
	private static final int MAX_DISTANCE_THRESHOLD = 4;

	/** Creates the index instance. */
	public MatchRegionCloneIndex(IStore store) {
		super(store);
	}

	/** Inserts the given region. */
	public void insertRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		// Each unique statement hash becomes its own key of branch prefix, 16-byte digest and
		// qualified name, so a region with 5 distinct hashes writes 5 entries.
		store.put(getKeyValuesForRegion(branch, parentBranch, region));
	}

	/** Remove the given region. */
	public void removeRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		// Only the keys are needed for removal; the counts are recomputed solely to rebuild the
		// same key list, so the region content must be unchanged since insertion.
		store.remove(getKeyValuesForRegion(branch, parentBranch, region).extractFirstList());
	}

	/** Returns the key-value pairs for the hashes of the given region. */
	private static PairList<byte[], byte[]> getKeyValuesForRegion(String branch, String parentBranch,
			MatchRegion region) throws AssertionError {
		// Without content there would be no hashes to key on.
		CCSMAssert.isTrue(region.hasContent(), "Region must have content!");

		byte[] qualifiedName = StringUtils.stringToBytes(region.getQualifiedName());
		PairList<byte[], byte[]> keysValues = new PairList<>();
		CounterSet<MD5Digest> statementHashes = region.getContent().getStatementHashes();
		byte[] branchPrefix = buildBranchPrefix(branch, parentBranch);
		for (MD5Digest key : statementHashes.getKeys()) {
			// The qualified name is last so a prefix scan on branch prefix plus digest finds every
			// region holding that hash, and the callback can cut the name off at a fixed offset.
			keysValues.add(ByteArrayUtils.concat(branchPrefix, key.getBytes(), qualifiedName),
					ByteArrayUtils.longToByteArray(statementHashes.getValue(key)));
		}
		return keysValues;
	}

	/** Builds the branch specific key prefix */
	private static byte[] buildBranchPrefix(String branch, String parentBranch) {
		return StringUtils.stringToBytes(branch + KEY_SEPARATOR + parentBranch);
	}

	/**
	 * Returns the name of the best matching region of the given content or null if no such region exists. Only regions
	 * of the same branch-parent branch pair are considered.
	 */
	public String getBestMatchingRegionName(String branch, String parentBranch, MatchRegion region)
			throws StorageException {
		CCSMAssert.isTrue(region.hasContent(), "Region must have content!");

		CounterSet<MD5Digest> statementHashes = region.getContent().getStatementHashes();
		byte[] branchPrefix = buildBranchPrefix(branch, parentBranch);
		// The sum of the counts of all hashes processed so far, i.e. the penalty a candidate that
		// first appears at this hash has already incurred by missing all earlier hashes.
		int accumulatedPenalty = 0;

		PenaltyCalculatingKeyValueCallback callback = new PenaltyCalculatingKeyValueCallback(branchPrefix.length);
		for (MD5Digest key : statementHashes.getKeys()) {
			int expectedFrequency = statementHashes.getValue(key);
			// The accumulated penalty passed in excludes the current hash's own count, which is
			// only added afterwards.
			callback.setParameters(expectedFrequency, accumulatedPenalty);
			accumulatedPenalty += expectedFrequency;
			store.scan(ByteArrayUtils.concat(branchPrefix, key.getBytes()), callback);
			// Exceptions raised inside the scan are collected by the callback and rethrown here,
			// before the penalties of this hash are folded in.
			callback.throwCaughtException();
			// Candidates not hit by this scan get this hash's count added to their pending
			// penalty.
			callback.updatePenaltiesAndReset();
		}

		// Pending penalties from hashes missed after a candidate's last hit are only flushed here,
		// so this must come after the loop.
		callback.incrementPenalties();
		// The threshold uses the number of unique hashes, not their total count.
		return callback.getBestValidMatch(region.getContent().getStatementHashes().getKeys().size());
	}

	/**
	 * Callback for scanned key-value pairs for method region hashes. Calculates the penalties incurred from the
	 * difference in hash counts for each clone candidate and corrects them by the hash values of occurrences of
	 * specific hashes processed before. A new clone candidate is only recorded if its penalty, including the
	 * penalty accumulated before, does not exceed the maximum allowed penalty.
	 */
	private static class PenaltyCalculatingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {

		/**
		 * counter set to store penalties incurred for a clone candidate
		 */
		private final CounterSet<String> penalty = new CounterSet<>();

		/** expected hash value count in the clone candidate */
		private int expectedFrequency;

		/** accumulated clone candidate hash value penalty */
		private int accumulatedPenalty;

		/** Offset for a full key **/
		private int keyPrefixLength;

		/**
		 * map to store potential accumulated penalties for hashes that were found in a possible clone candidate, but
		 * maybe not in the region to match with
		 */
		private final Map<String, Integer> accumulatedPenaltyPerCloneCandidate = new HashMap<>();

		/**
		 * map indicating which possible clone candidates had a call for the same hash
		 */
		private final Map<String, Boolean> callFlagPerCloneCandidate = new HashMap<>();

		/** Ctor. */
		public PenaltyCalculatingKeyValueCallback(int branchPrefixBytesLength) {
			// the key prefix consists of the branch prefix and the 16 byte MD5 digest
			keyPrefixLength = branchPrefixBytesLength + 16;
		}

		/** Sets the parameter for the current hash hit. */
		public void setParameters(int expectedFrequency, int accumulatedPenalty) {
			this.expectedFrequency = expectedFrequency;
			this.accumulatedPenalty = accumulatedPenalty;
		}

		/** Calculates the penalty incurred when matching any found possible clone candidate for the current hash value */
		@Override
		protected void callbackWithException(byte[] key, byte[] value) {
			// The name starts right after branch prefix and 16 digest bytes; this relies on the
			// branch prefix having the same byte length as at insertion.
			String name = StringUtils.bytesToString(Arrays.copyOfRange(key, keyPrefixLength, key.length));
			// Stored counts are longs; narrowing to int assumes counts stay in int range.
			int frequency = (int) ByteArrayUtils.byteArrayToLong(value);

			int error = Math.abs(frequency - expectedFrequency);

			// A known candidate pays its pending penalty from missed hashes now, together with
			// the difference in count for this hash.
			if (penalty.contains(name)) {
				penalty.inc(name, accumulatedPenaltyPerCloneCandidate.get(name) + error);
				accumulatedPenaltyPerCloneCandidate.put(name, 0);
				callFlagPerCloneCandidate.put(name, true);
			} else {
				// A new candidate is charged for every earlier hash it lacked; e.g. earlier counts
				// 3 plus a difference of 2 gives 5, above 4, so it is never recorded.
				error += accumulatedPenalty;
				if (error <= MAX_DISTANCE_THRESHOLD) {
					penalty.inc(name, error);
					accumulatedPenaltyPerCloneCandidate.put(name, 0);
					callFlagPerCloneCandidate.put(name, true);
				}
			}
		}

		/**
		 * returns the qualified name of the best valid matching clone candidate or null, if no such candidate exists.
		 * The penalty a valid clone candidate must stay below is relative to the number of unique hashes.
		 */
		public String getBestValidMatch(int regionStatementCount) {

			String bestName = null;
			int bestPenalty;

			// With 0 or 1 unique hashes half the count would be 0, which no penalty could
			// undercut, so the bound is raised to 1.
			if (regionStatementCount < 2) {
				bestPenalty = 1;
			} else {
				// For 7 unique hashes the limit is 3; a candidate needs a penalty of at most 2,
				// and on ties the first one iterated wins.
				bestPenalty = (regionStatementCount / 2);
			}

			for (String key : penalty.getKeys()) {
				int value = penalty.getValue(key);
				if (value < bestPenalty) {
					bestPenalty = value;
					bestName = key;
				}
			}

			return bestName;
		}

		/** Adds the still accumulated penalties of all clone candidates to their penalties */
		public void incrementPenalties() {
			accumulatedPenaltyPerCloneCandidate.keySet().stream()
					.forEach(candidate -> this.penalty.inc(candidate, accumulatedPenaltyPerCloneCandidate.get(candidate)));
		}

		/**
		 * Performs the accumulation for all possible clone candidates and resets the callFlagPerCloneCandidate map
		 */
		public void updatePenaltiesAndReset() {
			callFlagPerCloneCandidate.entrySet().stream().forEach(entry -> {
				if (!entry.getValue()) {
					// Assumes every flagged candidate also has a pending entry, which both
					// branches of the callback set together.
					accumulatedPenaltyPerCloneCandidate.put(entry.getKey(),
							accumulatedPenaltyPerCloneCandidate.get(entry.getKey()) + expectedFrequency);
				}
				// Flags are reset so the next hash's scan starts with no candidate marked as hit.
				entry.setValue(false);
			});
		}
	}
}
