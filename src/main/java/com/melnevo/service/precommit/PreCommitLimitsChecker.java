package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitUserInfoIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Checks the limits described by {@link PreCommitLimitsOption}. */
public class PreCommitLimitsChecker {

	/** Returns a list of descriptions of violations of the resource limits as specified by the configured server options. */
	public static List<String> getLimitViolations(String currentUser, String project, PreCommitUploadData data,
			SchemaAwareStorageSystem globalStorage) throws StorageException {
		List<String> violations = new ArrayList<>();

		ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class, null);
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption("precommit.limit.options",
				PreCommitLimitsOption.class, serverOptionIndex);

		// All three checks run and append to the same list, so the caller sees every violated
		// limit at once rather than only the first.
		checkFileCountLimit(violations, data, limits);
		checkFileSizeLimit(violations, data, limits);
		// The time check runs last and is the only one with a side effect: when the upload passes
		// it, the last-upload time is recorded even if the count or size check already failed.
		checkTimeLimit(violations, limits, currentUser, project, globalStorage);

		return violations;
	}

	/** Writes the reason for a violation of allowed upload frequency to the violations list. */
	private static void checkTimeLimit(List<String> violations, PreCommitLimitsOption limits, String currentUser,
			String project, SchemaAwareStorageSystem globalStorage) throws StorageException {
		PreCommitUserInfoIndex userInfo = globalStorage.openGlobalIndex(PreCommitUserInfoIndex.class, null);

		OptionalLong lastPreCommit = userInfo.getLastUpload(currentUser, project);
		long now = DateUtils.getNow().getTime();
		// The option holds seconds and is scaled to milliseconds to match the epoch-millisecond
		// timestamps, e.g. 60 s becomes 60000 ms. The product is an int, so a setting above about
		// 2147483 s would overflow.
		int timeLimit = limits.timeLimit * 1000; // in milliseconds
		// A user with no recorded upload for this project always passes. The last-upload time is
		// only updated when the check passes, so repeated rejected attempts do not push the next
		// allowed time further out.
		if (lastPreCommit.isPresent() && now - lastPreCommit.getAsLong() < timeLimit) {
			violations.add("Pre-Commit is limited to use every " + limits.timeLimit + "s." + " You used it last time for "
					+ project + " at " + DateUtils.getUiFormattedDateString(lastPreCommit.getAsLong()));
		} else {
			userInfo.setLastUpload(currentUser, project, now);
		}
	}

	/** Writes the reason for each violation of the per-file size limit to the violations list. */
	private static void checkFileSizeLimit(List<String> violations, PreCommitUploadData data,
			PreCommitLimitsOption limits) {
		long fileSizeInBytes = FileSystemUtils.parseDataSize(limits.fileSize);
		for (Map.Entry<String, String> file : data.getUniformPathToContentMap().entrySet()) {
			// Size is measured in bytes of the platform default encoding, not in characters, so
			// multi-byte characters count more than once.
			int size = file.getValue().getBytes().length;
			if (size > fileSizeInBytes) {
				// Dividing by 1000 reports decimal kilobytes, e.g. 2500 bytes is shown as 2.5 kB.
				violations.add("File " + file.getKey() + " is with " + (size / 1000.0)
						+ " kB too large. The maximum allowed filesize is " + limits.fileSize + ".");
			}
		}
	}

	/** Writes the reason for a violation of total file count to the violations list. */
	private static void checkFileCountLimit(List<String> violations, PreCommitUploadData data,
			PreCommitLimitsOption limits) {
		// Deleted paths count toward the limit along with uploaded files. A path that is in both
		// collections is counted twice.
		int count = data.getDeletedUniformPaths().size() + data.getUniformPathToContentMap().size();
		if (count > limits.fileCount) {
			violations.add("Too many files. This Pre-Commit contains " + count + " files, "
					+ "but only " + limits.fileCount + " are allowed.");
		}
	}

}
