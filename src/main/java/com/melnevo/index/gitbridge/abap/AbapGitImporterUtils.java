package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** An ABAP importer utility class providing access to logic shared by all other ABAP importer classes */
public abstract class AbapGitImporterUtils {

	/** The folder inside the work tree where abap sources are stored in */
	public static final String ABAP_SOURCES_PREFIX = "sources/";

	/** Default name of the file containing deleted ABAP elements */
	public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

	/** Default name of the file containing moved ABAP files */
	public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

	/** Default name of the file containing metadata about the ABAP objects */
	public static final String OBJECT_META_DATA_XML_FILE = "object_meta_data.xml";

	/** Default name of the file containing renamed ABAP packages */
	public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

	/** Default name of the file containing metadata about the ABAP export */
	public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

	/** Default name of the file containing the ABAP log of the export. */
	public static final String EXPORT_LOG_FILE = "export_log.txt";

	/** The format of the time written in the export log. */
	private static final String EXPORT_LOG_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/** The formatter for the time written in the export log. */
	private static final DateTimeFormatter EXPORT_LOG_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(EXPORT_LOG_DATE_TIME_FORMAT);

	/**
	 * The maximum number of seconds between an export to a zip and a commit
	 * from a zip to be considered coherent.
	 */
	public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 3 * 60;

	/** The pattern of the name of the ABAP export zip files. */
	private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{6})(\\d{3})?.*\\.zip");

	/** The pattern of the <em>SysId</em> of the ABAP export zip files. */
	private static final Pattern ZIP_SYSID_PATTERN = Pattern.compile(".*_([A-Z][A-Z0-9]{2})_.*\\.zip");

	/**
	 * The format of a time, as it appears in the name of the ABAP export zip
	 * files including the milliseconds.
	 */
	public static final String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmssSSS";

	/** The formatter corresponding to the {@link #ZIP_TIMESTAMP_FORMAT}. */
	public static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern(ZIP_TIMESTAMP_FORMAT);

	/**
	 * A sub directory of the archive directory to move ABAP export zips to that
	 * contain no modifications.
	 */
	private static final String ARCHIVE_UNMODIFIED = "_unmodified";

	/**
	 * Returns the (non-<code>null</code>) creation date and time of the provided
	 * ABAP export zip file if a valid name was provided, <code>null</code>
	 * otherwise.
	 */
	static Instant getZipFileDate(File zipFile) {
		// The pattern is greedy, so if a name holds several date-like groups, the last one that
		// still lets the pattern match is taken.
		Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return null;
		}

		// The millisecond group is optional in the file name, so a missing group is padded with
		// "000" to fit ZIP_TIMESTAMP_FORMAT; "20240102-030405" becomes "20240102-030405000".
		String timestamp = matcher.group(1) + StringUtils.defaultIfNull(matcher.group(2), "000");

		try {
			// The name carries no zone, so the timestamp is read as local time of the JVM's
			// default zone; the same name can yield different instants on hosts with different
			// zones.
			return ZonedDateTime.of(LocalDateTime.parse(timestamp, ZIP_TIMESTAMP_FORMATTER), ZoneId.systemDefault())
					.toInstant();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Extracts the ABAP system id from the ZIP file and returns it. Returns an empty Optional for ZIP files not following the expected naming convention.
	 */
	static Optional<String> getZipFileSystemId(File zipFile) {
		// The system id must sit between two underscores and be three characters: an upper-case
		// letter followed by two upper-case letters or digits, e.g. "_AB1_".
		Matcher matcher = ZIP_SYSID_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return Optional.empty();
		}

		return Optional.of(matcher.group(1));
	}

	/**
	 * Returns a sorted list of the ABAP export zips residing in the directory.
	 * The first element has the oldest creation date (Non-ABAP zips are
	 * ignored).
	 * 
	 */
	public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException(directory.getAbsolutePath() + " is not a directory.");
		}

		// Only zips whose names carry a parsable timestamp pass the filter, so the sort comparator
		// below never sees a null date.
		File[] zipFiles = directory.listFiles(file -> file.getName().toLowerCase().endsWith(".zip")
				&& getZipFileDate(file) != null);
		// listFiles returns null on an I/O error even when the path is a directory, so this case
		// is reported separately from the check above.
		if (zipFiles == null) {
			throw new IOException("Unable to read from collection location " + directory.getAbsolutePath());
		}

		// Sorting recomputes the date from the name on each comparison; zips with equal timestamps
		// keep no defined relative order.
		Arrays.sort(zipFiles, Comparator.comparing(AbapGitImporterUtils::getZipFileDate));
		return CollectionUtils.mapWithException(Arrays.asList(zipFiles), file -> new CanonicalFile(file));
	}

	/** Reads content of the given entry from given zip file to String. */
	public static String readContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		try {
			// Entries are decoded with the ABAP encoding, not the platform default, so the text
			// matches what the export wrote.
			return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), AbapUtils.ABAP_ENCODING);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(),
					e);
		}
	}

	/** Parse work tree path and wrap checked SolmeRioExceptions */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			throw new GitBridgeException("Can not parse work tree path " + path + " - Work tree may be inconsistent.", e);
		}
	}

	/**
	 * Builds a {@link ZoneOffset} from the value of SAP's <code>SY-TZONE</code>
	 * variable. Falls back to the current local offset if the value is empty or
	 * invalid.
	 */
	public static ZoneOffset buildTimeZone(String syTzone) {
		// The fallback uses the current offset of the local zone, which can differ from the offset
		// that held at export time across daylight-saving changes.
		if (StringUtils.isEmpty(syTzone)) {
			return ZonedDateTime.now().getOffset();
		}
		try {
			// SY-TZONE is taken as an offset in whole seconds, e.g. "3600" gives +01:00; values
			// beyond ±18 hours raise a DateTimeException and fall back to the local offset.
			int sapOffset = Integer.parseInt(syTzone);
			return ZoneOffset.ofTotalSeconds(sapOffset);
		} catch (NumberFormatException | DateTimeException e) {
			return ZonedDateTime.now().getOffset();
		}
	}

	/**
	 * Archive the provided zip file to the given archiveDirectory. If no
	 * archiveDirectory is given (<code>null</code>) nothing happens. If the zip
	 * does not contain changes the zip is moved to another archive location.
	 * 
	 * @param containsModifications
	 *            if the provided zip contains changes compared to the last
	 *            commit (or not)
	 */
	public static void archiveAbapZip(File file, boolean containsModifications, File archiveDirectory) throws GitBridgeException {
		if (archiveDirectory == null) {
			return;
		}

		// Unmodified zips go to the "_unmodified" subfolder of the archive, keeping them apart
		// from zips that produced commits.
		if (!containsModifications) {
			archiveDirectory = new File(archiveDirectory, ARCHIVE_UNMODIFIED);
		}

		File destinationPath = new File(archiveDirectory, file.getName());
		try {
			// The target folder is created first, because the rename fails if the subfolder does
			// not yet exist.
			FileSystemUtils.ensureDirectoryExists(archiveDirectory);
			FileSystemUtils.renameFileTo(file, destinationPath);
		} catch (IOException e) {
			throw new GitBridgeException("Can't archive " + file + " to " + archiveDirectory + ". ", e);
		}
	}

	/** Parses a time from the export log and combines it with the given offset. */
	public static OffsetDateTime buildExportLogDate(String logTime, ZoneOffset zoneOffset) {
		// The log time holds no zone, so the caller's offset fixes the instant; the text must
		// match "MM/dd/yyyy HH:mm:ss" or a DateTimeParseException is thrown.
		return OffsetDateTime.of(LocalDateTime.parse(logTime, EXPORT_LOG_DATE_TIME_FORMATTER), zoneOffset);
	}

	/** Returns true if zip file contains sources */
	public static boolean isZipFileContainingAbapSources(ZipFile zipFile) {
		// Stops at the first entry under "sources/"; an empty zip or one with only metadata files
		// yields false.
		Enumeration<? extends ZipEntry> entries = zipFile.entries();

		while (entries.hasMoreElements()) {
			if (entries.nextElement().getName().startsWith(AbapGitImporterUtils.ABAP_SOURCES_PREFIX)) {
				return true;
			}
		}
		return false;
	}

}
