package org.solmerio.engine.index.repository;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that tracks, maps and resolves duplicate timestamps in multiple
 * imported repositories.
 */
public class TimestampCorrectionIndex extends IndexBase {

	/** The index name. */
	public static final String INDEX_NAME = "timestamp-corrections";

	/** Prefix for keys in origin-to-corrected direction. */
	private static final String ORIGIN_TO_CORRECTED_PREFIX = "O:";

	/** Prefix for keys in corrected-to-origin direction. */
	private static final String CORRECTED_TO_ORIGIN_PREFIX = "C:";

	/** Separator in keys between origin repo identifier and origin timestamp. */
	private static final String ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR = ":";

	/** Public constructor. */
	public TimestampCorrectionIndex(IStore store) {
		super(store);
	}

	/**
	 * If the candidate timestamp is already mapped to another corrected timestamp,
	 * the mapped one is returned, otherwise the first free timestamp starting at
	 * the candidate is returned.
	 * 
	 * @return a timestamp that is unique with respect to this index. The return
	 *         value will be stored as corrected timestamp and as mapping for the
	 *         candidate entry.
	 */
	public long obtainUniqueTimestamp(long candidateTimestamp, String repositoryIdentifier) throws StorageException {
		// -1 is passed through unchanged and never gets a mapping.
		if (candidateTimestamp == -1L) {
			// nothing to count, we can't correct a timestamp that isn't there
			return -1L;
		}

		// The same origin timestamp and repository always map to the same corrected value, so
		// rerunning the import stays stable.
		Long correctedTimestamp = getCorrectedTimestamp(repositoryIdentifier, candidateTimestamp);
		if (correctedTimestamp != null) {
			// the offset is already stored from previous indexing runs
			return correctedTimestamp;
		}

		// store the original candidate.
		long originalTimestamp = candidateTimestamp;

		// while we have not yet found a free slot increase the offset
		while (getOriginalTimestampAndRepository(candidateTimestamp) != null) {
			// The loop steps up one millisecond at a time until no origin claims the slot. For
			// example, if 1000 and 1001 are taken, a new 1000 becomes 1002. A free candidate maps
			// to itself.
			candidateTimestamp += 1;
		}

		// The mapping must be stored before the next call, or two repositories could claim the
		// same slot.
		setMapping(repositoryIdentifier, originalTimestamp, candidateTimestamp);

		// we have found a free slot
		return candidateTimestamp;
	}

	/** Explicitly sets the mapping. */
	/* package */void setMapping(String repositoryIdentifier, long originalTimestamp, long correctedTimestamp)
			throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		// Both directions are written in one batch: the forward key makes later lookups stable,
		// and the reverse key marks the slot as taken.
		values.add(makeOriginToCorrectedKey(repositoryIdentifier, originalTimestamp),
				ByteArrayUtils.longToByteArray(correctedTimestamp));
		// The reverse value is "originalTimestamp:repository", with the timestamp first so that a
		// ':' in the repository id survives the limited split when reading.
		values.add(makeCorrectedToOriginKey(correctedTimestamp),
				StringUtils.stringToBytes(originalTimestamp + ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR
						+ repositoryIdentifier));
		store.putWithStrings(values);
	}

	/** Returns the original timestamp and repository. */
	/* package */Pair<Long, String> getOriginalTimestampAndRepository(long correctedTimestamp) throws StorageException {
		String key = makeCorrectedToOriginKey(correctedTimestamp);
		String value = StringUtils.bytesToString(store.getWithString(key));
		if (value == null) {
			return null;
		}
		// Split into at most two parts at the first ':' so the repository identifier stays intact.
		String[] parts = value.split(ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR, 2);
		try {
			return new Pair<>(Long.parseLong(parts[0]), parts[1]);
		} catch (NumberFormatException e) {
			// A malformed stored value is reported as a storage error.
			throw new StorageException(e);
		}

	}

	/** Returns corrected timestamp, null if not found. */
	/* package */ Long getCorrectedTimestamp(String repositoryIdentifier, long originalTimestamp) throws StorageException {
		String key = makeOriginToCorrectedKey(repositoryIdentifier, originalTimestamp);
		byte[] value = store.getWithString(key);
		if (value == null) {
			return null;
		}
		return ByteArrayUtils.byteArrayToLong(value);

	}

	/** Returns key in db. */
	private static String makeOriginToCorrectedKey(String repositoryIdentifier, long originalTimestamp) {
		// Key form "O:repo:timestamp", e.g. "O:r1:1000".
		return ORIGIN_TO_CORRECTED_PREFIX + repositoryIdentifier
				+ ORIGIN_REPOSITORY_TIMESTAMP_SEPARATOR + originalTimestamp;
	}

	/** Returns key in db. */
	private static String makeCorrectedToOriginKey(long correctedTimestamp) {
		// Key form "C:timestamp", e.g. "C:1002".
		return CORRECTED_TO_ORIGIN_PREFIX + correctedTimestamp;
	}

}
