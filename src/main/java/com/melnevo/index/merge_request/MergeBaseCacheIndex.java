package com.melnevo.index.merge_request;

import com.google.common.base.Objects;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index to provide a cache for merge commit parent lookups. The index is "no rollback"; expired entries get cleaned
 * up whenever a new entry is inserted.
 */
@Index(name = MergeBaseCacheIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeBaseCacheIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	public final static String NAME = "merge-base-cache";

	/**
	 * How long after insertion an entry is treated as expired; entries older than this are deleted
	 * on the next insert.
	 */
	static final Duration ENTRY_DEPRECATION_TIMESPAN = Duration.ofMinutes(20);

	public MergeBaseCacheIndex(IStore store) {
		super(store);
	}

	/** Retrieves the merge parent info for a given key */
	public Optional<MergeBaseInfo> getValue(String mergeParentInfoKey) throws StorageException {
		CCSMAssert.isNotNull(mergeParentInfoKey);
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(mergeParentInfoKey)));
	}

	/** Inserts the given merge parent info and returns the new key */
	public String insertMergeParentInfoFor(MergeBaseInfo parentInfo, CommitDescriptor source,
			CommitDescriptor target) throws StorageException {
		// Remove expired entries, which caps the number of entries and the time span for which an entry is reused
		cleanupOldEntries();

		if (parentInfo == null) {
			throw new AssertionError("Trying to insert a null value");
		}
		if (parentInfo.mergeBase == null) {
			throw new AssertionError("Trying to insert a MergeParentInfo without successfully computed merge base");
		}

		// Key starts with a 19-digit zero-padded timestamp so that byte order of keys equals time
		// order, which the range scan in cleanupOldEntries depends on.
		String key = makeKey(Instant.now().toEpochMilli(),
				String.valueOf(Objects.hashCode(source, target)));
		store.put(StringUtils.stringToBytes(key), StorageUtils.serialize(parentInfo));
		return key;
	}

	private void cleanupOldEntries() throws StorageException {
		// We use the keys' time component for filtering out entries that are too old
		Long twoHoursAgo = Instant.now().minus(ENTRY_DEPRECATION_TIMESPAN).toEpochMilli();
		List<byte[]> keysToDelete = new ArrayList<>();
		String newestPotentialNonExpiredKey = makeKey(twoHoursAgo, "");
		// Scans from the first key up to the key made of the cutoff time alone, so every key with
		// an older timestamp is collected; e.g. cutoff 1000 gives end key "0000000000000001000".
		store.scanKeys(null, StringUtils.stringToBytes(newestPotentialNonExpiredKey),
				new KeyCollectingCallback(keysToDelete));
		store.remove(keysToDelete);
	}

	public static String makeKey(long timestamp, String suffix) {
		// Passing a null locale avoids locale-specific digits, keeping keys ASCII and sortable; 42
		// becomes "0000000000000000042".
		String timestampWithLeadingZeros = String.format((Locale) null, "%019d", timestamp);
		return timestampWithLeadingZeros + suffix;
	}
}
