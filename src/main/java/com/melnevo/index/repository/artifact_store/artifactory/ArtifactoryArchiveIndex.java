/*
 * Keeps per-repository Artifactory scan state in a key-value store, with archive handling
 * inherited from ArchiveIndexBase and a retry limit read from a system property. The last-scan and
 * last-full-scan timestamps are stored as long values under two fixed keys. setLastScanTimestamp
 * writes or removes these keys, and the getters read them back as OptionalLong. performRollback
 * moves the last-scan timestamp back and drops the full-scan timestamp.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import java.util.Collections;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Persists information about Artifactory archives and the timestamps of the
 * last scans.
 */
@Index(name = "(dynamic)", options = EStorageOption.COMPRESSED)
public class ArtifactoryArchiveIndex extends ArchiveIndexBase implements IRollbackableIndex {

	/**
	 * This is read once when the class loads and defaults to 3; a non-numeric property value makes
	 * parseInt throw at that point.
	 */
	private static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.artifactory.max-download-retry-count", "3"));

	/** The name of this index when not using the automatic naming for the repository. */
	public static final String BASE_NAME = "artifactory-archive-content";

	/**
	 * Key for the timestamp of the last full scan.
	 */
	private static final String LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX = "###last-full-scan###";

	private static final String LAST_SCAN_TIMESTAMP_KEY_PREFIX = "###last-scan###";

	/**
	 * Constructor.
	 */
	public ArtifactoryArchiveIndex(IStore stores) {
		super(stores);
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}

	/**
	 * Creates a full {@link ArtifactoryArchiveIndex#BASE_NAME} for the given
	 * identifier.
	 */
	public static @NonNull String createIndexName(String connectionIdentifier) {
		// For example, "conn1" gives "conn1-artifactory-archive-content"; the descriptor uses this
		// name both to create and to rename the index.
		return connectionIdentifier + "-" + BASE_NAME;
	}

	public @NonNull OptionalLong getLastFullScanTimestamp() throws StorageException {
		return getTimestamp(LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX);
	}

	public @NonNull OptionalLong getLastScanTimestamp() throws StorageException {
		return getTimestamp(LAST_SCAN_TIMESTAMP_KEY_PREFIX);
	}

	private @NonNull OptionalLong getTimestamp(String keyPrefix) throws StorageException {
		byte[] value = store.getWithString(keyPrefix);
		// A missing key means that no scan of that kind has been recorded.
		if (value == null) {
			return OptionalLong.empty();
		}
		long lastScanTimestampMillis = ByteArrayUtils.byteArrayToLong(value);
		return OptionalLong.of(lastScanTimestampMillis);
	}

	public void setLastScanTimestamp(@Nullable Long timestampMillis, boolean alsoSetLastFullScanTimestamp)
			throws StorageException {
		setTimestamp(LAST_SCAN_TIMESTAMP_KEY_PREFIX, timestampMillis);
		// A full scan writes the same value under both keys.
		if (alsoSetLastFullScanTimestamp) {
			setTimestamp(LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX, timestampMillis);
		}
	}

	private void setTimestamp(String keyPrefix, @Nullable Long timestampMillis) throws StorageException {
		// Null clears the key, which makes the matching getter return empty.
		if (timestampMillis == null) {
			store.removeWithString(keyPrefix);
		} else {
			byte[] value = ByteArrayUtils.longToByteArray(timestampMillis);
			store.putWithString(keyPrefix, value);
		}
	}

	/**
	 * The new last-scan time is the earliest of the stored value and the rollback's per-project
	 * timestamps. For example, a stored 5000 with map values 3000 and 4000 gives 3000; with
	 * nothing stored, MAX_VALUE drops out and 3000 is still used. Collections.min throws on an
	 * empty collection, so the map needs at least one entry. The false flag leaves the full-scan
	 * key to the explicit removal below.
	 */
	@Override
	public void performRollback(Map<String, Long> mostRecentTimestampByProjectId, UUID rollbackId)
			throws StorageException {
		// Removing the last full scan timestamp causes a full scan on the next execution after a rollback.
		setLastScanTimestamp(Math.min(getLastScanTimestamp().orElse(Long.MAX_VALUE),
				Collections.min(mostRecentTimestampByProjectId.values())), false);
		store.removeWithString(LAST_FULL_SCAN_TIMESTAMP_KEY_PREFIX);
	}

}
