package com.melnevo.index.backup;

import java.util.Comparator;
import java.util.Objects;

/**
 * Metadata of a stored backup: its identifier within its location (a path or a storage key) and
 * the time of its last modification. Backups are ordered by identifier, which orders the backups
 * of one Melnevo instance by their time stamp (see
 * {@link BackupLocationInfo#BACKUP_DATE_TIME_FORMATTER}), and then by modification time.
 */
public class BackupInfo implements Comparable<BackupInfo> {

	/** The order of backups. */
	private static final Comparator<BackupInfo> ORDER = Comparator.comparing(BackupInfo::getBackupIdentifier)
			.thenComparingLong(BackupInfo::getLastModifiedTimestamp);

	/** The identifier of the backup (e.g. its path or storage key). */
	private final String backupIdentifier;

	/** Time of the last modification in milliseconds since the epoch. */
	private final long lastModifiedTimestamp;

	/** Constructor. */
	public BackupInfo(String backupIdentifier, long lastModifiedTimestamp) {
		this.backupIdentifier = backupIdentifier;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	/** Returns the identifier of the backup (e.g. its path or storage key). */
	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	/** Returns the time of the last modification in milliseconds since the epoch. */
	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(BackupInfo other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof BackupInfo)) {
			return false;
		}
		BackupInfo otherInfo = (BackupInfo) other;
		return lastModifiedTimestamp == otherInfo.lastModifiedTimestamp
				&& Objects.equals(backupIdentifier, otherInfo.backupIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(backupIdentifier, lastModifiedTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return backupIdentifier;
	}
}
