package com.melnevo.index.backup;

import java.net.URI;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Contains information for a specific {@link BackupLocation}. That can be
 * information from the location or information derived from the instance's
 * configuration like URI, host name or port.
 */
public class BackupLocationInfo {

	/** Format of timestamp parts in backup identifiers. */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	/** The instance's configuration for backup creation. */
	private final InstanceConfiguration instanceConfiguration;

	/** The final URI for the backup output. */
	private final String outputUri;

	/** Location-dependent prefix of the backup identifier including the URI header */
	private final String backupIdentifierPrefix;

	/** Location-dependent suffix of the backup identifier after the date-time. */
	private final String backupIdentifierSuffix;

	/**
	 * Constructor.
	 *
	 * @param storageLocation the storage location used to construct the output URI
	 * @param now             the current time
	 */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, String storageLocation, ZonedDateTime now) {
		this.instanceConfiguration = instanceConfiguration;
		// Host, port and instance placeholders are resolved before splitting on the timestamp, so
		// prefix and suffix already hold the concrete values.
		String instanceSpecificUri = getInstanceSpecificOutputUri(storageLocation);
		// keep trailing empty parts so a placeholder at the end is still recognized
		String[] parts = instanceSpecificUri.split("%t", -1);
		// Without a timestamp placeholder the whole URI is the prefix and the suffix is empty, so
		// any identifier starting with the URI matches.
		if (parts.length == 1) {
			this.backupIdentifierPrefix = instanceSpecificUri;
			this.backupIdentifierSuffix = "";
		} else {
			// More than one placeholder would leave prefix and suffix unable to bracket a single
			// timestamp.
			CCSMAssert.isTrue(parts.length == 2, "Expected exactly one timestamp placeholder.");
			this.backupIdentifierPrefix = parts[0];
			this.backupIdentifierSuffix = parts[1];
		}
		// Example: "backups/%t.zip" at 2024-01-02 03:04:05 yields "backups/20240102-030405.zip".
		this.outputUri = instanceSpecificUri.replaceAll("%t", now.format(BACKUP_DATE_TIME_FORMATTER));
	}

	/**
	 * Resolves placeholders indicating instance-specific output parts like host
	 * name or port number.
	 */
	private String getInstanceSpecificOutputUri(String outputPath) {
		// replaceAll treats each placeholder as a regex and the replacement as a pattern, so a
		// host name or value containing '$' or '\' would be read as a group reference.
		CCSMAssert.isFalse(StringUtils.isEmpty(outputPath), "Storage location of backup in option may not be empty!");
		outputPath = outputPath.replaceAll("%h", SystemUtils.getHostName());
		outputPath = outputPath.replaceAll("%p", getConfiguredPort());
		outputPath = outputPath.replaceAll("%i", sanitizePathPart(instanceConfiguration.instanceName));
		outputPath = outputPath.replaceAll("%u", sanitizePathPart(instanceConfiguration.urlPrefix));
		return outputPath;
	}

	/** Returns the configured port number (HTTPS preferred, 0 if neither set). */
	private String getConfiguredPort() {
		// Example: HTTPS 8443 and HTTP 8080 give "8443"; only HTTP 8080 gives "8080"; neither
		// gives "0".
		int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
		return Integer.toString(port);
	}

	/**
	 * Replaces all invalid characters in part of a path by underscore characters.
	 */
	private static @NonNull String sanitizePathPart(@Nullable String part) {
		if (StringUtils.isEmpty(part)) {
			// the path part is irrelevant or optional for the URL in the configuration so
			// we should leave it blank in the file name, too
			return "";
		}
		// Example: "my team/1" becomes "my_team_1"; hyphens and underscores are kept.
		return part.replaceAll("[^a-zA-Z0-9_-]", "_");
	}

	/**
	 * Checks if a given backup info belongs to the Melnevo instance that this
	 * class represents backups for.
	 */
	public boolean isBackupsOfCurrentMelnevoInstance(BackupInfo backupInfo) {
		String backupIdentifier = FileSystemUtils.normalizeSeparators(backupInfo.getBackupIdentifier());
		String backupPrefix = backupIdentifierPrefix;
		// A file URI prefix is turned into a plain path so it compares like identifiers that are
		// stored as file paths.
		if (backupIdentifierPrefix.startsWith("file:/")) {
			URI uri = URI.create(FileSystemUtils.normalizeSeparators(backupIdentifierPrefix));
			backupPrefix = Path.of(uri).toString();
		}
		// The prefix is made absolute and separator-normalized to match the normalized identifier;
		// a relative prefix therefore depends on the working directory.
		String absolutePrefix = FileSystemUtils.normalizeSeparators(Path.of(backupPrefix).toAbsolutePath().toString());
		// Both ends must match so backups of other instances sharing the prefix but differing in
		// the suffix are excluded.
		return backupIdentifier.startsWith(absolutePrefix) && backupIdentifier.endsWith(backupIdentifierSuffix);
	}

	/**
	 * Returns whether the given backup has the same timestamp suffix as the backups
	 * of this instance.
	 */
	public boolean hasSameSuffixAsCurrentMelnevoInstance(BackupInfo backupInfo) {
		String backupIdentifier = FileSystemUtils.normalizeSeparators(backupInfo.getBackupIdentifier());
		// Only the text after the timestamp is compared; the prefix is ignored.
		return backupIdentifier.endsWith(backupIdentifierSuffix);
	}

	/** @return the prefix each of the instance's backup identifiers have. */
	public String getBackupIdentifierPrefix() {
		return backupIdentifierPrefix;
	}

	/** @return the output URI of the backup. */
	public String getOutputUri() {
		return outputUri;
	}

}
