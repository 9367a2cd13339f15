package com.melnevo.index.backup;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.system.SystemUtils;

public class BackupLocationInfo {

	/** Necessary so that backups have timestamps with an order on String level. */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	/**
	 * The instance configuration for the current server. Used to retrieve the
	 * port and host name.
	 */
	private final InstanceConfiguration instanceConfiguration;

	/**
	 * The output uri to which the backup should be stored. This may be different
	 * from the one in the configuration, as `%h`, `%p`, `%i`, `%u` and `%t` will
	 * have been replaced.
	 */
	private final String outputUri;

	/**
	 * The backups that belong to the current Melnevo instance can be identified
	 * by their name starting with this prefix. This is necessary, so that we do
	 * not overwrite backups in storage from other servers.
	 */
	private final String backupIdentifierPrefix;

	/**
	 * The part of the instance specific uri after the timestamp placeholder.
	 * Backups of the current instance end with this suffix.
	 */
	private final String backupIdentifierSuffix;

	/**
	 * Splits the instance-specific uri at the single timestamp placeholder so that other backups
	 * of this instance can be recognized by prefix and suffix, whatever their timestamp.
	 */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, AutoBackupOption autoBackupOption,
			ZonedDateTime now) {
		this.instanceConfiguration = instanceConfiguration;

		String instanceSpecificUri = getInstanceSpecificOutputUri(autoBackupOption);

		// The limit of -1 keeps trailing empty strings, so "backup-%t" yields two parts with an
		// empty suffix instead of one part.
		String[] parts = instanceSpecificUri.split("%t", -1);
		// Without a placeholder the whole uri is the prefix and any suffix matches.
		if (parts.length == 1) {
			this.backupIdentifierPrefix = instanceSpecificUri;
			this.backupIdentifierSuffix = "";
		} else {
			CCSMAssert.isTrue(parts.length == 2, "Expected exactly one timestamp placeholder.");
			this.backupIdentifierPrefix = parts[0];
			this.backupIdentifierSuffix = parts[1];
		}

		// Placeholders are replaced only after prefix and suffix are taken, so those two keep
		// matching backups written at other times.
		this.outputUri = instanceSpecificUri.replaceAll("%t", now.format(BACKUP_DATE_TIME_FORMATTER));
	}

	/**
	 * Fills in host, port, instance name and url prefix; names and prefixes are sanitized so they
	 * form a single path segment.
	 */
	private String getInstanceSpecificOutputUri(AutoBackupOption autoBackupOption) {
		String outputPath = autoBackupOption.storageLocation;
		outputPath = outputPath.replaceAll("%h", SystemUtils.getHostName());
		outputPath = outputPath.replaceAll("%p", getConfiguredPort());
		outputPath = outputPath.replaceAll("%i", sanitizePathPart(instanceConfiguration.instanceName));
		outputPath = outputPath.replaceAll("%u",
				sanitizePathPart(instanceConfiguration.urlPrefix));
		return outputPath;
	}

	private String getConfiguredPort() {
		// The https port wins over the http port; with neither configured the port becomes "0".
		int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
		return Integer.toString(port);
	}

	/**
	 * Every character outside letters, digits, underscore and hyphen becomes an underscore, so
	 * "a/b c" becomes "a_b_c".
	 */
	private static String sanitizePathPart(String part) {
		return part.replaceAll("[^a-zA-Z0-9_-]", "_");
	}

	/**
	 * A backup belongs to this instance when its identifier has both the prefix and the suffix
	 * around the timestamp part.
	 */
	public boolean isBackupsOfCurrentMelnevoInstance(BackupInfo backupInfo) {
		String backupIdentifier = backupInfo.getBackupIdentifier();
		return backupIdentifier.startsWith(backupIdentifierPrefix) && backupIdentifier.endsWith(backupIdentifierSuffix);
	}

	public String getBackupIdentifierPrefix() {
		return backupIdentifierPrefix;
	}

	public String getOutputUri() {
		return outputUri;
	}

}
