/*
 * Deletes temporary files whose last access is at least seven days ago, and runs as a maintenance
 * trigger. execute opens the global temporary file index and passes the current time to
 * cleanTemporaryFileIndex. That method takes the clock as a parameter, so tests can fix the time.
 */
package com.melnevo.index.backup;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * {@link ITrigger} that cleans up data in the temporary file index after some
 * time when it wasn't accessed anymore
 */
public class TemporaryFileIndexCleanupTrigger extends MaintenanceTriggerBase {

	/** Files not accessed for at least this long are deleted. */
	private static final Duration TEMPORARY_FILE_KEEP_TIME = Duration.ofDays(7);

	@Override
	public void execute() throws Exception {
		TemporaryFileIndex temporaryFileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		cleanTemporaryFileIndex(temporaryFileIndex, DateTimeUtils.now());
	}

	@VisibleForTesting
	static void cleanTemporaryFileIndex(TemporaryFileIndex temporaryFileIndex, Instant now) throws StorageException {
		// The cutoff is inclusive: if a file was last read on day 0 and now is exactly day 7, the
		// duration equals the keep time, compareTo returns 0, and the file is deleted.
		List<TemporaryFileIndex.TemporaryFileDescriptor> filesToDelete = temporaryFileIndex.listFiles()
																							.stream()
																							.filter(temporaryFileDescriptor -> Duration
																									.between(
																											temporaryFileDescriptor.lastAccessTime(),
																											now
																									)
																									.compareTo(
																											TEMPORARY_FILE_KEEP_TIME
																									) >= 0)
																							.toList();
		for (TemporaryFileIndex.TemporaryFileDescriptor toDelete : filesToDelete) {
			temporaryFileIndex.deleteFile(toDelete.fileName());
		}
	}

}
