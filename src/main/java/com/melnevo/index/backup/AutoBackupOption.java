package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Options to configure the automatic creation of backups. */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption implements IOption {

	/** For serialization. */
	private static final long serialVersionUID = 1L;

	/** Backup option name. */
	public static final String OPTION_NAME = "schedule.backup";

	/** Option name in UI. */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/** Placeholder for current timestamp in file names. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Placeholder for hostname in file names. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Placeholder for port in file names. */
	public static final String PORT_PLACEHOLDER = "%p";

	/** Placeholder for instance name in file names. */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/** Placeholder for Melnevo URL prefix in file names. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** Target location for backup files. */
	@JsonProperty("storageLocation")
	@OptionFieldDescription(description = "Full path or URL to store the backup ZIP into. '" + TIMESTAMP_PLACEHOLDER
			+ "' is replaced by the current date/time stamp. '" + HOSTNAME_PLACEHOLDER + "' is replaced by the name "
			+ "of the host machine. '" + PORT_PLACEHOLDER + "' is replaced by the configured HTTPS or HTTP port. '"
			+ INSTANCE_NAME_PLACEHOLDER + "' is replaced by the configured instance name. '" + URL_PREFIX_PLACEHOLDER
			+ "' is replaced by the configured URL prefix.")
	public String storageLocation = new File(System.getProperty("java.io.tmpdir"), "melnevo-backup-%t.zip")
			.getAbsolutePath();

	/** Whether to use the built-in default crypto key. */
	@JsonProperty("useDefaultCryptoKey")
	@OptionFieldDescription(description = "Use Melnevo's default crypto key to create portable backups that can also be "
			+ "used in instances with other keys. Leave unchecked to create backups that can only be read by this "
			+ "instance  and instances using the same crypto key as this one (if you did setup a custom crypto key).")
	public boolean useDefaultCryptoKey = false;

	/** Schedule. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Backup schedule")
	@AScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "";

	/** The number of days to keep all backups before discarding them. */
	@JsonProperty("daysToKeepAllBackups")
	@OptionFieldDescription(description = "Preserve all backups for the given number of days in the past. Set to 0 to disable.")
	public int daysToKeepAllBackups = 0;

	/** The number of weeks to keep the last backup of each week. */
	@JsonProperty("weeksToKeepWeeklyBackups")
	@OptionFieldDescription(description = "Preserve the last backup of each week within the given number of weeks in "
			+ "the past. A week starts on Sunday. Set to 0 to disable.")
	public int weeksToKeepWeeklyBackups = 0;

	/** The number of months to keep the last backup of each month. */
	@JsonProperty("monthsToKeepMonthlyBackups")
	@OptionFieldDescription(description = "Preserve the last backup of each month within the given number "
			+ "of months in the past. Set to 0 to disable.")
	public int monthsToKeepMonthlyBackups = 0;

	/** Returns whether the backup cleanup is active or not. */
	public boolean isBackupCleanupActive() {
		// Any positive retention count enables cleanup; all zero means backups are never deleted.
		return this.daysToKeepAllBackups > 0 || this.weeksToKeepWeeklyBackups > 0
				|| this.monthsToKeepMonthlyBackups > 0;
	}

	/**
	 * Check if the given backup location works if the backup cleanup is active, too.
	 */
	@Override
	public String validate() {
		// Negative counts are rejected first so the cleanup logic only sees values of zero or
		// more.
		if (this.daysToKeepAllBackups < 0) {
			return "Days to keep all backups can't be negative.";
		}
		if (this.weeksToKeepWeeklyBackups < 0) {
			return "Weeks to keep weekly backups can't be negative.";
		}
		if (this.monthsToKeepMonthlyBackups < 0) {
			return "Months to keep monthly backups can't be negative.";
		}
		// Without cleanup the storage location needs no further checks.
		if (!isBackupCleanupActive()) {
			return null;
		}

		// Cleanup runs only after a scheduled backup, so a schedule is required.
		if (StringUtils.isEmpty(this.updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		// Cleanup finds older backups in the same folder by file name, so the folder part must
		// stay fixed over time.
		String[] split = FileSystemUtils.getPathSegments(this.storageLocation);
		// All segments except the last are directories; a timestamp there would scatter backups
		// over different folders.
		for (int i = 0; i < split.length - 1; i++) {
			if (split[i].contains(TIMESTAMP_PLACEHOLDER)) {
				return "Timestamp placeholder of backup storage location must be within the file name.";
			}
		}
		// Guards against an empty path so the last segment can be read.
		if (split.length > 0) {
			String fileName = split[split.length - 1];
			// limit -1 keeps trailing empty parts, so a placeholder at the end is counted too
			if (fileName.split(TIMESTAMP_PLACEHOLDER, -1).length > 2) {
				// Splitting "a%tb%t.zip" gives three parts, meaning two placeholders.
				return "Can't use timestamp placeholder twice in file name.";
			}
		}

		return null;
	}

}
