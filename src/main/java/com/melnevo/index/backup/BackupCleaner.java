package com.melnevo.index.backup;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Cleaner for backups that checks for each uploaded/created backup whether old ones should be deleted and then
 * performs the necessary deletions.
 */
public class BackupCleaner {

	/** Options from configuration. */
	private final AutoBackupOption autoBackupOption;

	/** Current date/time. */
	private final ZonedDateTime now;

	/** Timezone to use. */
	private final ZoneId zoneId;

	/** Logger. */
	private final ILogger logger;

	/**
	 * Constructor.
	 *
	 * @param autoBackupOptions
	 *            Options from configuration.
	 * @param now
	 *            Current time.
	 * @param zoneId
	 *            Timezone.
	 * @param logger
	 *            Logger for some debugging information.
	 */
	public BackupCleaner(AutoBackupOption autoBackupOptions, ZonedDateTime now, ZoneId zoneId, ILogger logger) {
		this.autoBackupOption = autoBackupOptions;
		this.now = now;
		this.zoneId = zoneId;
		this.logger = logger;
	}

	/**
	 * Delete old backups.
	 */
	public void cleanupBackups(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget) throws IOException {

		// Only backups sharing the configured location are candidates for deletion.
		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		backupTarget.deleteBackupsInSameLocation(determineBackupsToDelete(backupsInSameLocation), logger);
	}

	/**
	 * Determine the backups that should be deleted based on the retained backup configuration.
	 */
	private List<BackupInfo> determineBackupsToDelete(List<BackupInfo> backupInfos) {

		// Starts from all backups and removes every one a retention rule keeps; what remains is
		// deleted.
		List<BackupInfo> backupInfosToDelete = new ArrayList<>(backupInfos);
		// The newest backup is always kept, even if every retention count is zero.
		backupInfos.stream().max(BackupInfo::compareTo).ifPresent(backupInfosToDelete::remove);
		backupInfosToDelete.removeAll(getBackupsForKeepingAllBackups(backupInfos));
		backupInfosToDelete.removeAll(getWeeklyBackupsToKeep(backupInfos));
		backupInfosToDelete.removeAll(getMonthlyBackupsToKeep(backupInfos));

		return backupInfosToDelete;
	}

	/**
	 * Get all backups that are to be kept since they were not modified longer ago than the defined time period for
	 * keeping all backups.
	 */
	private List<BackupInfo> getBackupsForKeepingAllBackups(List<BackupInfo> backupInfos) {
		// Zero disables this rule, so it keeps nothing.
		if (this.autoBackupOption.daysToKeepAllBackups <= 0) {
			return Collections.emptyList();
		}

		// Counts whole days from local midnight: with 2 days at 15:00 on the 10th, backups since
		// midnight of the 8th are kept.
		ZonedDateTime beginningOfKeepingAllBackups = adjustToBeginningOfDay(now)
				.minusDays(this.autoBackupOption.daysToKeepAllBackups);
		long timestampAfterWhichAllBackupsAreKept = getTimestampForDateTime(beginningOfKeepingAllBackups);
		return CollectionUtils.filter(backupInfos, backupInfo -> {
			long lastModifiedTimestamp = backupInfo.getLastModifiedTimestamp();
			return timestampAfterWhichAllBackupsAreKept <= lastModifiedTimestamp;
		});
	}

	/** Get the timestamp for the given date/time in milliseconds. */
	private static long getTimestampForDateTime(ZonedDateTime beginningOfKeepingAllBackups) {
		return beginningOfKeepingAllBackups.toInstant().toEpochMilli();
	}

	/** Get all backups that should be kept for the defined number of weeks. */
	private List<BackupInfo> getWeeklyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (this.autoBackupOption.weeksToKeepWeeklyBackups <= 0) {
			return Collections.emptyList();
		}

		// Each frame starts at the previous Sunday midnight, so weeks run Sunday to Sunday, as the
		// option text says.
		List<Pair<Long, Long>> weeklyTimeFrames = determineTimeFrames(now,
				timeFrameEnd -> adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.previous(DayOfWeek.SUNDAY)),
				this.autoBackupOption.weeksToKeepWeeklyBackups);
		return getBackupInfosToKeepForTimeFrames(backupInfos, weeklyTimeFrames);

	}

	/** Get the beginning of the day (i.e. the date at midnight) for the given date/time. */
	private ZonedDateTime adjustToBeginningOfDay(ZonedDateTime zonedDateTime) {
		return zonedDateTime.toLocalDate().atStartOfDay().atZone(zoneId);
	}

	/** Get all backups that should be kept for the defined number of months. */
	private List<BackupInfo> getMonthlyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (this.autoBackupOption.monthsToKeepMonthlyBackups <= 0) {
			return Collections.emptyList();
		}

		// The first frame runs from the start of the current month to now; each older frame starts
		// one month earlier.
		List<Pair<Long, Long>> monthlyTimeFrames = determineTimeFrames(now, timeFrameEnd -> {
			// Identity check against now distinguishes the first step from later ones, which
			// already sit at a month start.
			if (timeFrameEnd.equals(now)) {
				return adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.firstDayOfMonth());
			} else {
				return timeFrameEnd.minusMonths(1);
			}
		}, this.autoBackupOption.monthsToKeepMonthlyBackups);
		return getBackupInfosToKeepForTimeFrames(backupInfos, monthlyTimeFrames);
	}

	/**
	 * Determine the time frames (given as pairs of timestamps) for a certain time period in the past
	 *
	 * @param timeFramesEnd
	 *            The date/time where the determined time frames are supposed to end.
	 * @param endOfTimeFrameAdjuster
	 *            The function to determine the end of the next time frame.
	 * @param numberOfTimeFrames
	 *            The number of time frames to determine.
	 * @return The {@link List} of {@link Pair}s representing the time frames. The first value in the pair is the
	 *         start timestamp, the second the end timestamp.
	 */
	private static List<Pair<Long, Long>> determineTimeFrames(ZonedDateTime timeFramesEnd,
			Function<ZonedDateTime, ZonedDateTime> endOfTimeFrameAdjuster, int numberOfTimeFrames) {
		List<Pair<Long, Long>> timeFrames = new ArrayList<>();
		ZonedDateTime currentEndOfTimeFrame = timeFramesEnd;
		long endTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
		// One extra frame is built so the current partial week or month does not use up a
		// configured frame: 2 weeks yields 3 frames.
		for (int i = 0; i < numberOfTimeFrames + 1; i++) {
			currentEndOfTimeFrame = endOfTimeFrameAdjuster.apply(currentEndOfTimeFrame);
			long startTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
			timeFrames.add(new Pair<>(startTimestamp, endTimestamp));
			// Frames are contiguous: each start becomes the end of the next older frame.
			endTimestamp = startTimestamp;
		}
		return timeFrames;
	}

	/**
	 * Get the {@link BackupInfo}s that belong to the given {@link List} of time frames. For every time frame the last
	 * backup in it is kept, even if there are more than one.
	 *
	 * @param backupInfos
	 *            The list of all {@link BackupInfo}s of the relevant location.
	 * @param timeFrames
	 *            The time frames for which to keep the last backup.
	 */
	private static List<BackupInfo> getBackupInfosToKeepForTimeFrames(List<BackupInfo> backupInfos,
			List<Pair<Long, Long>> timeFrames) {
		ListMap<Pair<Long, Long>, BackupInfo> backupsByTimeFrames = new ListMap<>();
		for (BackupInfo backupInfo : backupInfos) {
			long lastModifiedTimestamp = backupInfo.getLastModifiedTimestamp();
			// Frames are open at the start and closed at the end, so a backup exactly at a
			// boundary belongs to the newer frame only; backups outside all frames are not kept by
			// this rule.
			timeFrames.stream().filter(
					frame -> frame.getFirst() < lastModifiedTimestamp && frame.getSecond() >= lastModifiedTimestamp)
					.findFirst().ifPresent(matchingTimeFrame -> backupsByTimeFrames.add(matchingTimeFrame, backupInfo));
		}

		// Only frames that contain at least one backup are keys, so the get below always finds a
		// maximum.
		List<BackupInfo> backupsToKeep = new ArrayList<>();
		for (Pair<Long, Long> timeFrame : backupsByTimeFrames.getKeys()) {
			backupsToKeep
					.add(backupsByTimeFrames.getCollection(timeFrame).stream().max(BackupInfo::compareTo).get());
		}
		return backupsToKeep;
	}

}
