package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;

import eu.galriro.check.framework.util.abap.AbapCheckUtils;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;
import eu.galriro.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.BwPathTransformation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Updates the ABAP Git repository from a ZIP file.
 */
public class AbapGitImporter implements AutoCloseable {

	/** The name of the file with the XML-export of the table BW_QUERIES. */
	private static final String BW_QUERIES_XML = "bw_queries.xml";

	/** The name of the file with the XML-export of the table BW_DTPS. */
	private static final String BW_DTPS_XML = "bw_dtps.xml";

	/** The name of the file with the XML-export of the table BW_TRANSFORMATIONS. */
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";

	/**
	 * The name of the file with the SCOV collection meta data.
	 */
	private static final String SCOV_COLLECTION_XML = "scov_collection.xml";
	/** Message for deletes/moves commit */
	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";
	/** Message for coverage commit */
	private static final String COMMIT_MESSAGE_COVERAGE = "Coverage";

	/**
	 * Message for first commit to the repository.
	 */
	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";

	/**
	 * Message for synchronization commit of full export.
	 */
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Sychronization after full ABAP export";

	/** Pattern to extract the export finished time from the export log */
	private static final Pattern EXPORT_FINISHED_DATE_PATTERN = Pattern
			.compile(".*Export finished: (\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d).*");

	/**
	 * Pattern to obtain the partition name from a test coverage data entry name in
	 * the ZIP. The name consists of the partition name with an
	 * "<code>procedure_covs_</code>" prefix, for example:
	 * <code>procedure_covs_1234.xml</code>
	 */
	private static final Pattern COVERAGE_FILE_NAME_PATTERN = Pattern.compile("procedure_covs_([^/]*).xml");

	/** The name for the default partition. */
	private static final String COVERAGE_DEFAULT_PARTITION = "default";

	/**
	 * The name of the folder under the work tree where the SCOV files are stored.
	 */
	private static final String COVERAGE_FOLDER_NAME = "coverage";

	/** The file name extension for the SCOV coverage files. */
	private static final String COVERAGE_EXTENSION = "scov";

	/**
	 * Separator between the method key and the execution count in a coverage
	 * file line.
	 */
	public static final String COVERAGE_FILE_COUNT_SEPARATOR = "->";

	/** Prefix of option lines in coverage files. */
	public static final String COVERAGE_FILE_OPTION_PREFIX = "#";

	/**
	 * Option line written at the start of each coverage file, stating whether
	 * ALL-DELTA is configured.
	 */
	public static final String COVERAGE_FILE_ALL_DELTA_OPTION = COVERAGE_FILE_OPTION_PREFIX + "all-delta=";

	/** Expected string for Code Inspector variant used in export log */
	private static final String CODE_INSPECTOR_VARIANT_PREFIX = "INFO : Code Inspector variant:";

	/** Expected string for Melnevo Connector version in export log */
	private static final String MELNEVO_CONNECTOR_VERSION_PREFIX = "INFO : Melnevo Connec";

	/**
	 * A pattern which extracts the severity and log message from a Melnevo
	 * Exporter log line.
	 */
	private static final Pattern EXPORTER_LOG_PATTERN = Pattern.compile("^(INFO|WARN|ERROR) : (.*)$");

	/** Logger for this action. */
	private final ILogger logger;

	/**
	 * Name of the generic user that performs the import.
	 */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** The domain used for generating the e-mail addresses of committers */
	private final String emailDomain;

	/** The importer which performs the ZIP import. */
	private final ZipToGitImporter zipImporter;

	/** The ZIP file from which to update the repository. */
	private ZipFile zipFile;

	/**
	 * The work tree manager which manages work tree markers and the ABAP ZIP
	 * extraction.
	 */
	private AbapWorkTreeManager workTreeManager;

	/** The meta-data of this export. */
	private ExportMetaData exportMetaData;

	/**
	 * Whether the ZIP file contains ABAP source code.
	 * 
	 * @see AbapGitImporterUtils#isZipFileContainingAbapSources(ZipFile)
	 */
	private boolean zipContainsSources;

	/**
	 * The meta data from objects contained in this export, or {@code null} if the
	 * ZIP does not contain source code.
	 */
	private ObjectMetaData objectMetaData;

	/**
	 * The threshold in seconds that controls clustering of commits into commit
	 * clusters.
	 */
	private final int maxCommitGapSeconds;

	/**
	 * Whether this is an ALL-DELTA configuration. Written to each coverage file.
	 */
	private final boolean isAllDelta;

	/** The importer which adds updated Code Inspector results. */
	private CodeInspectorGitImporter codeInspectorImporter;

	/**
	 * Constructor.
	 * 
	 * @see #maxCommitGapSeconds
	 */
	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain, int maxCommitGapSeconds,
			boolean isAllDelta, ILogger logger) throws GitBridgeException {
		zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.isAllDelta = isAllDelta;
		this.logger = logger;
	}

	/**
	 * Updates the repository from the given ZIP file.
	 * 
	 * @throws GitBridgeException If the update could not be completed.
	 */
	public UpdateResult updateRepository(CanonicalFile file) throws GitBridgeException {
		try (ZipFile zip = new ZipFile(file, AbapUtils.ABAP_ZIP_ENCODING)) {
			logger.info("processing file " + file);
			zipFile = zip;
			zipImporter.useHeadAsResetRevision();

			List<String> exporterLogMessages = StringUtils
					.splitLinesAsList(AbapGitImporterUtils.readContent(zipFile, "export_log.txt"));

			copyExportLogToWorkerLog(exporterLogMessages);

			prepareToImport(file);
			logConnectorVersionIfPresent(exporterLogMessages);
			logCodeInspectorVariantIfPresent(exporterLogMessages);

			UpdateResult result;
			if (zipImporter.isInitialRepository()) {
				result = performInitialImport(exporterLogMessages);
			} else if (exportMetaData.isFullExport()) {
				result = performSynchronisationCommit(exporterLogMessages);
			} else {
				result = performIncrementalCommits();
			}

			zipImporter.checkCleanWorkTree(file.getName());

			if (result.isAnyCommitPerformed()) {
				logger.info(file + " successfully committed to " + zipImporter.getWorkTree().getAbsolutePath());
			}

			return result;
		} catch (GitBridgeException e) {
			zipImporter.resetGit();
			throw new GitBridgeException("Error during update of repository when importing " + file
					+ ". Repository reset.", e);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read zip file " + file, e);
		}

	}

	private void logConnectorVersionIfPresent(List<String> exporterLogMessages) {
		logFirstExporterLogMessageWithPrefixIfPresent(MELNEVO_CONNECTOR_VERSION_PREFIX, exporterLogMessages);
	}

	/**
	 * Logs the first message starting with
	 * {@link AbapGitImporter#CODE_INSPECTOR_VARIANT_PREFIX} if existing
	 */
	private void logCodeInspectorVariantIfPresent(List<String> exporterLogMessages) {
		logFirstExporterLogMessageWithPrefixIfPresent(CODE_INSPECTOR_VARIANT_PREFIX, exporterLogMessages);
	}

	private void logFirstExporterLogMessageWithPrefixIfPresent(String logMessagePrefix,
			List<String> exporterLogMessages) {
		for (String message : exporterLogMessages) {
			if (message.startsWith(logMessagePrefix)) {
				// Splits once at the first " : ", so a message that itself contains " : " stays
				// whole. A line that starts with the prefix but has no " : " would make index 1
				// fail.
				String messageWithoutLogLevelPrefix = message.split(" : ", 2)[1];
				logger.info(messageWithoutLogLevelPrefix);
				break;
			}
		}
	}

	/**
	 * Uses the ZIP file for configuring the import.
	 */
	private void prepareToImport(CanonicalFile file) throws GitBridgeException {
		workTreeManager = new AbapWorkTreeManager(zipImporter, logger);
		exportMetaData = new ExportMetaData(zipFile, file);
		zipContainsSources = AbapGitImporterUtils.isZipFileContainingAbapSources(zipFile);

		Instant lastCommitTime = Instant.EPOCH;
		if (!zipImporter.isInitialRepository()) {
			lastCommitTime = zipImporter.getLastCommitTime();
		}
		if (zipContainsSources) {
			String objectMetaDataXml = AbapGitImporterUtils.readContent(zipFile, "object_meta_data.xml");
			objectMetaData = new ObjectMetaData(objectMetaDataXml, GENERIC_USER_NAME, exportMetaData.getToTime(),
					lastCommitTime, exportMetaData.getTimeZone(), maxCommitGapSeconds);
		}

		zipImporter.setPathTransformation(createBwPathTransformation());
		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zipFile);
	}

	private UpdateResult commitFilesAndCoverage(String message, List<String> exporterLogMessages)
			throws GitBridgeException {
		Instant commitTime = readExportFinishedTime(exporterLogMessages);
		boolean codeCommitPerformed = commit(GENERIC_USER_NAME, commitTime, message);
		boolean coverageCommitPerformed = shouldContainCoverage() && commitCoverageData(commitTime);
		boolean isCoverageOutdated = shouldContainCoverage() && isCoverageOutdatedOrMissing(commitTime);
		boolean anyCommitPerformed = codeCommitPerformed || coverageCommitPerformed;
		return new UpdateResult(anyCommitPerformed, isCoverageOutdated);
	}

	/** Copies information from the "export_log.txt" to the worker log. */
	private void copyExportLogToWorkerLog(List<String> exporterLogMessages) {
		String lastSeverity = null;
		StringBuilder collectedMessages = new StringBuilder();

		for (String logMessage : exporterLogMessages) {
			Matcher m = EXPORTER_LOG_PATTERN.matcher(logMessage);

			if (m.matches()) {
				String currentSeverity = m.group(1);
				String currentMessage = m.group(2);

				// Consecutive lines with the same severity are merged into one logged message. The
				// first match flushes the empty initial builder, which logAbapExportMessage
				// ignores.
				if (!currentSeverity.equals(lastSeverity)) {
					logAbapExportMessage(lastSeverity, collectedMessages.toString());
					lastSeverity = currentSeverity;
					collectedMessages = new StringBuilder();
				}

				// Every message starts with a newline, so the merged text begins on its own line
				// after the prefix sentence.
				collectedMessages.append("\n").append(currentMessage);
			}
		}

		// Flushes the last group. If no line matched, lastSeverity is still null, but the
		// collected text is empty, so the method returns before the switch on severity.
		logAbapExportMessage(lastSeverity, collectedMessages.toString());
	}

	private void logAbapExportMessage(String severity, String exporterMessage) {
		// Returning on empty text also guards the switch below from a null severity, which would
		// throw.
		if (StringUtils.isEmpty(exporterMessage)) {
			return;
		}

		String message = " occured during ABAP export in SAP system" + exporterMessage;
		switch (severity) {
		case "ERROR":
			logger.error("Error " + message);
			break;
		case "WARN":
			logger.warn("Warning " + message);
			break;
		default:
			// we can ignore other log levels
		}

	}

	private UpdateResult performIncrementalCommits() throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters;
		if (zipContainsSources) {
			commitClusters = objectMetaData.buildCommitClusters();
		} else {
			commitClusters = Collections.emptySortedSet();
		}

		// Deletions and moves go in before extraction, so moved or deleted files are gone from the
		// work tree before new content is written over it. Their commit is dated one millisecond
		// before the first cluster (see updateDeletionsAndMoves), so it sorts before the clustered
		// commits.
		boolean codeCommitPerformed = updateDeletionsAndMoves(getFirstOrLastCommitTime(commitClusters, true));

		extractZip();

		boolean clusteredCodeCommitPerformed = addAndCommitByCommitClusters(commitClusters);

		// Coverage is committed at the time of the last cluster, so it lands after all code
		// commits of this export.
		Instant commitTime = getFirstOrLastCommitTime(commitClusters, false);
		boolean coverageCommitPerformed = shouldContainCoverage() && commitCoverageData(commitTime);
		boolean isCoverageOutdated = shouldContainCoverage() && isCoverageOutdatedOrMissing(commitTime);

		boolean anyCommitPerformed = codeCommitPerformed || clusteredCodeCommitPerformed || coverageCommitPerformed;
		return new UpdateResult(anyCommitPerformed, isCoverageOutdated);
	}

	private UpdateResult performSynchronisationCommit(List<String> exporterLogMessages) throws GitBridgeException {
		if (!zipContainsSources) {
			logger.error("Full synchronisation commit should be performed, but no ABAP source files in " + zipFile
					+ ". Aborting synchronisation.");
			boolean isCoverageOutdated = false;
			return new UpdateResult(false, isCoverageOutdated);
		}

		logger.info("Synchronize repository with full export.");

		// Collected before the work tree is wiped, because the changed files are read from history
		// relative to the export's to-time.
		Set<String> changedFilesSince = zipImporter.getChangedFilesSince(exportMetaData.getToTime());

		// delete everything but Git files and coverage
		zipImporter.deleteWorkTreeContent(Collections.singleton(COVERAGE_FOLDER_NAME));

		// delete all ABAP path markers
		workTreeManager.reset();

		// extract the full export to the work tree
		List<String> elementPaths = extractZip();

		// restore files changed after the export's to-time to their HEAD state
		zipImporter.replaceWithHead(new ArrayList<>(changedFilesSince));

		// files changed after the export's to-time are not added here
		elementPaths.removeAll(changedFilesSince);
		// Only ZIP paths that were not changed after the to-time are staged, so newer commits are
		// not overwritten by older exported content.
		add(elementPaths);

		// make sure the commit only matches the ZIP content
		zipImporter.update();

		return commitFilesAndCoverage(COMMIT_MESSAGE_SYNCHRONIZATION, exporterLogMessages);
	}

	/**
	 * Returns the time at which the export was finished according to the export
	 * meta data or the log file. If none can be found a warning is logged and the
	 * export's to-time is used instead.
	 */
	private Instant readExportFinishedTime(List<String> exporterLogMessages) {
		if (exportMetaData.getExportFinishedTime() != null) {
			return exportMetaData.getExportFinishedTime();
		}

		// Requires at least one log line; an empty export log makes this index -1 and throws.
		String lastLogLine = exporterLogMessages.get(exporterLogMessages.size() - 1);

		Matcher m = EXPORT_FINISHED_DATE_PATTERN.matcher(lastLogLine);
		if (m.matches()) {
			// Log dates are read in the export's time zone before converting to an instant.
			return AbapGitImporterUtils.buildExportLogDate(m.group(1), exportMetaData.getTimeZone()).toInstant();
		}

		logger.warn("Unable to retrive finish time for export, using export date to instead.");

		return exportMetaData.getToTime();
	}

	private void add(List<String> elementPaths) throws GitBridgeException {
		zipImporter.add(elementPaths);
		codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
	}

	/**
	 * An initial import is applied on an empty work tree of an empty Git
	 * repository.
	 */
	private UpdateResult performInitialImport(List<String> exporterLogMessages) throws GitBridgeException {
		if (!exportMetaData.isFullExport()) {
			logger.warn("Initial commit to Git repository does not seem to be a full export.");
		}

		logger.info("Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());

		List<String> elementPaths = extractZip();
		add(elementPaths);

		return commitFilesAndCoverage(COMMIT_MESSAGE_INITIAL_IMPORT, exporterLogMessages);
	}

	/**
	 * Extracts the {@link #zipFile} to the work tree and marks ABAP paths with
	 * their UNIQUE ABAP element name. The returned list contains only the element
	 * paths that are part of the ZIP.
	 */
	private List<String> extractZip() throws GitBridgeException {
		if (!zipContainsSources) {
			return Collections.emptyList();
		}

		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zipFile);

		for (String path : elementPaths) {
			modifyRfcEnablementMetaData(path);
		}

		return elementPaths;
	}

	/**
	 * Adds or removes the meta data comment that marks RFC-enabled procedures in
	 * ABAP source code.
	 */
	private void modifyRfcEnablementMetaData(String elementPath) {
		UniqueAbapElementName element = AbapUtils.createElementNameFromPath(elementPath);

		boolean isRfcEnabled = false;
		try {
			// If the flag lookup fails, the element is treated as not RFC-enabled, which may strip
			// an existing meta comment below.
			isRfcEnabled = objectMetaData.isRfcEnabled(element);
		} catch (GitBridgeException e) {
			logger.error("No RFC enablement flag found for " + elementPath, e);
		}

		try {
			String content = zipImporter.readContent(elementPath, AbapUtils.ABAP_ENCODING);
			List<String> contentLines = StringUtils.splitLinesAsList(content);
			boolean hasMetaComment = AbapCheckUtils.hasMetaCommentForRfcEnablement(contentLines);

			// Nothing is written when the flag and the comment already agree, so unchanged files
			// stay byte-identical.
			if (isRfcEnabled == hasMetaComment) {
				return;
			}

			if (isRfcEnabled) {
				contentLines.add("*#$#* melnevo-meta[rfc-enabled] *#$#*");
			} else {
				// Relies on the meta comment being the last line, the same place it is appended
				// above.
				contentLines.remove(contentLines.size() - 1);
			}

			// Lines are rejoined with CRLF whatever the original line endings were.
			zipImporter.replaceContent(elementPath, StringUtils.concat(contentLines, "\r\n"), AbapUtils.ABAP_ENCODING);
		} catch (GitBridgeException e) {
			logger.error("Unable to add meta data for RFC enablement to source code of " + elementPath, e);
		}
	}

	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(BW_TRANSFORMATIONS_XML,
				EBwTransformationFields.class, EBwTransformationFields.RSTRAN.name());
		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());
		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				EBwQueryFields.RSRREPDIR.name());
		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {
		// A missing table dump gives no records, so the BW path transformation is built from
		// whichever dumps exist.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.emptyList();
		}

		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag);
		String content = AbapGitImporterUtils.readContent(zipFile, xmlFileName);

		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}

		return handler.getRecords();
	}

	/**
	 * Returns the first commit time if {@code first}, otherwise the last commit
	 * time.
	 */
	private Instant getFirstOrLastCommitTime(SortedSet<CommitCluster> commitClusters, boolean first)
			throws GitBridgeException {
		// With no clusters (no sources, or no changed objects), a synthetic time is used.
		if (commitClusters.isEmpty()) {
			// we need to make sure that the fake commit time is after the
			// last commit because otherwise deletions/moves won't be found
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				// Example: last commit at 10:00:00.000 and to-time at 09:59 gives 10:00:00.001.
				return zipImporter.getLastCommitTime().plusMillis(1);
			}
			return exportMetaData.getToTime();
		}

		if (first) {
			return commitClusters.first().getCommitTime();
		}

		// last
		return commitClusters.last().getCommitTime();
	}

	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;
		for (CommitCluster commit : commitClusters) {
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());

			add(paths);

			// The result is true if any cluster produced a commit. A cluster with nothing to
			// commit just returns false.
			commitPerformed |= commit(commit.getCommitInfo().getUserName(), commit.getCommitTime(),
					commit.getCommitInfo().getCommitMessage());
		}
		return commitPerformed;
	}

	/**
	 * Removes files of deleted ABAP elements from the underlying Git repository,
	 * and moves elements if necessary.
	 *
	 * @return Whether a commit was performed
	 */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		boolean elementsMoved = moveElements();

		if (!filesRemoved && !elementsMoved && !packagesMoved) {
			return false;
		}

		// One millisecond earlier than the first cluster, so the deletions/moves commit sorts
		// before the cluster commits.
		return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
	}

	/**
	 * Whether the ZIP contains a collection of SCOV execution counts.
	 */
	private boolean shouldContainCoverage() {
		// Both the coverage commit and the outdated check depend on this entry existing.
		// isCoverageOutdatedOrMissing reads it unconditionally.
		return zipFile.getEntry(SCOV_COLLECTION_XML) != null;
	}

	/**
	 * Updates the coverage files in the {@link #COVERAGE_FOLDER_NAME} directory in
	 * the {@link #zipImporter}. This transforms and replaces all files from the
	 * input.
	 * 
	 * @return Whether committed something.
	 */
	private boolean commitCoverageData(Instant commitTime) throws GitBridgeException {
		List<String> coverageEntryNames = zipFile.stream().map(ZipEntry::getName)
				.filter(name -> COVERAGE_FILE_NAME_PATTERN.matcher(name).matches()).collect(Collectors.toList());

		List<String> pathsToAdd = prepareCoverageFiles(coverageEntryNames);

		zipImporter.add(pathsToAdd);

		return commit(GENERIC_USER_NAME, commitTime, COMMIT_MESSAGE_COVERAGE);
	}

	/**
	 * Extracts the coverage files from {@link #zipFile} and prepares them for
	 * commit (renaming, sorting, etc.). Returns the list of files that were
	 * written.
	 */
	private List<String> prepareCoverageFiles(List<String> coverageEntryNames) throws GitBridgeException {
		List<String> pathsToAdd = new ArrayList<>();

		for (String coverageEntryName : coverageEntryNames) {
			String partitionName = getPartitionName(coverageEntryName);

			String coverageContent = AbapGitImporterUtils.readContent(zipFile, coverageEntryName);
			// Example: "procedure_covs_1234.xml" becomes "coverage/1234.scov". Partitions with the
			// same name overwrite one another.
			String path = COVERAGE_FOLDER_NAME + "/" + partitionName + "." + COVERAGE_EXTENSION;
			File targetFile = new File(zipImporter.getWorkTree(), path);
			try {
				FileSystemUtils.ensureParentDirectoryExists(targetFile);
				try (PrintWriter writer = new PrintWriter(targetFile)) {
					// Printing the delta-ALL configuration setting.
					writer.println(COVERAGE_FILE_ALL_DELTA_OPTION + isAllDelta);
					AbapTraceUtils.readExecutionCounts(coverageContent).entrySet().stream()
							.sorted(Comparator.comparing(entry -> entry.getKey().getMethodKey())).forEach(
									entry -> writer
											.println(entry.getKey().getMethodKey() + COVERAGE_FILE_COUNT_SEPARATOR
													+ entry.getValue()));
					pathsToAdd.add(path);
				}
			} catch (IOException e) {
				// Partially written files are removed so they are not staged by a later add.
				targetFile.delete();
				throw new GitBridgeException("Failed to write file " + targetFile, e);
			} catch (SolmeRioException e) {
				targetFile.delete();
				throw new GitBridgeException("Failed to parse file " + coverageEntryName, e);
			}
		}

		return pathsToAdd;
	}

	/**
	 * Returns the partition name for the given coverage file.
	 */
	private static String getPartitionName(String coverageEntryName) {
		Matcher matcher = COVERAGE_FILE_NAME_PATTERN.matcher(coverageEntryName);
		// Callers pass only names already filtered by the same pattern, so the match always
		// succeeds.
		CCSMAssert.isTrue(matcher.matches(), "Filtered for matching entries before!");

		// "procedure_covs_.xml" yields an empty group, which maps to the "default" partition.
		return StringUtils.defaultIfNullOrEmpty(matcher.group(1), COVERAGE_DEFAULT_PARTITION);
	}

	/**
	 * Returns whether the latest SCOV collection was more than one hour old when a
	 * new commit would be performed.
	 */
	private boolean isCoverageOutdatedOrMissing(Instant commitTime) throws GitBridgeException {
		ZoneOffset timeZone = exportMetaData.getTimeZone();
		String scovCollectionMetadata = AbapGitImporterUtils.readContent(zipFile, SCOV_COLLECTION_XML);
		ScovCollectionReader reader = new ScovCollectionReader(scovCollectionMetadata, timeZone);
		Optional<Instant> newestCollectionDate = getLatest(reader.getCollectionDates().stream());
		// Not outdated only if the newest collection plus one hour is not before the commit time.
		// Example: collected at 09:30, commit at 10:30 is not outdated, but at 10:31 it is. No
		// collection dates at all counts as outdated.
		if (newestCollectionDate.isPresent()
				&& !newestCollectionDate.get().plus(Duration.ofHours(1)).isBefore(commitTime)) {
			return false;
		}
		logger.warn("Last SCOV collection happened more than one hour ago, SCOV likely became inactive.");
		return true;
	}

	/**
	 * Finds the latest date in a stream of dates. If none exist, returns an empty
	 * optional.
	 */
	private static Optional<Instant> getLatest(Stream<Instant> instants) {
		// Sorting then keeping the second element of each pair returns the maximum, or empty for
		// an empty stream.
		return instants.sorted().reduce((older, newer) -> newer);
	}

	/** Commits the current work tree contents to the underlying Git repository. */
	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);
		// Example: "Coverage\n(import from ABC by export.zip)." The "import from" part is omitted
		// when no SAP system id is known.
		String message = comment + StringUtils.LINE_SEPARATOR + "("
				+ exportMetaData.getSapSystemId().map(s -> "import from " + s + " ").orElse("") + "by " + zipFileName
				+ ").";

		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"), commitTime,
				message, false);
	}

	/**
	 * Removes the given ABAP element from the work tree, together with the
	 * includes of a function group and the child elements of a class or interface.
	 *
	 * @return Whether any files were actually deleted
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();

		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);

		// A function group is removed through its includes in the work tree rather than under its
		// own name.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		// Classes and interfaces also lose their child elements; the match is by object name only.
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		return workTreeManager.removeElementsFromWorkTree(elementsToDelete);
	}

	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		if (!isFunctionGroupName(functionGroup)) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();

		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != EAbapObjectType.FUGR) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			// Keeps the FUGR entries whose path names this function group.
			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	private static boolean isFunctionGroupName(UniqueAbapElementName elementName) {
		if (elementName.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		String objectNameWithoutNamespace = StringUtils.getLastPart(elementName.getObjectName(), '/');
		// FUGR names whose last segment starts with "L" or "SAPL" are not treated as group names,
		// so they get no include lookup.
		return !objectNameWithoutNamespace.startsWith("L") && !objectNameWithoutNamespace.startsWith("SAPL");
	}

	/**
	 * Removes deleted ABAP elements from the work tree according to the deletion
	 * XML file.
	 *
	 * @return Whether files where deleted
	 */
	private boolean removeDeletedObjects() throws GitBridgeException {
		if (zipFile.getEntry("deleted.xml") == null) {
			return false;
		}

		String deletedXml = AbapGitImporterUtils.readContent(zipFile, "deleted.xml");

		DeletedElementsReader reader = new DeletedElementsReader(deletedXml);

		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();

		boolean wereFilesDeleted = false;
		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}
		return wereFilesDeleted;
	}

	/**
	 * Moves ABAP elements according to the move XML file if present.
	 *
	 * @return Whether any files moved
	 */
	private boolean moveElements() throws GitBridgeException {
		if (zipFile.getEntry("moved.xml") == null) {
			return false;
		}

		String movedElementsXml = AbapGitImporterUtils.readContent(zipFile, "moved.xml");

		MovedElementsReader reader = new MovedElementsReader(movedElementsXml);

		for (ElementMove move : reader.getMoves()) {
			UniqueAbapElementName element = move.getElement();

			Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
			if (!functionGroupIncludesForElement.isEmpty()) {
				for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
					workTreeManager.moveElement(move, includeElement);
				}
				// Function groups are moved through their includes only; class additions do not
				// apply to them.
				continue;
			}

			workTreeManager.moveElement(move, element);
			moveClassAdditions(move, element);
		}

		// Reports true whenever moves are listed, even if no file actually changed place.
		return reader.hasMoves();
	}

	/**
	 * Moves the child elements of the given element if it is a class or
	 * interface.
	 */
	private void moveClassAdditions(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				workTreeManager.moveElement(move, classAddition);
			}
		}
	}

	/**
	 * Moves folders corresponding to changed packages if present.
	 *
	 * @return Whether any files moved
	 */
	private boolean movePackagePaths() throws GitBridgeException {
		if (zipFile.getEntry("changed_packages.xml") == null) {
			return false;
		}

		String changedPackagesPathsXml = AbapGitImporterUtils.readContent(zipFile, "changed_packages.xml");

		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);

		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			// Pairs with an empty source or destination are skipped but still count in hasChanges.
			if (!StringUtils.isEmpty(sourcePath) && !StringUtils.isEmpty(destinationPath)) {
				workTreeManager.movePath(sourcePath, destinationPath);
			}
		}

		return reader.hasChanges();
	}

	/**
	 * Returns all ABAP elements in a class besides the main class.
	 * 
	 * @param classElement An ABAP element of the respective type, the
	 *                     {@link UniqueAbapElementName#getObjectName()} must be
	 *                     unique in the whole system to return the right results.
	 */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement)
			throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if ((element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF)
					&& !element.equals(classElement)) {
				ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
				// Child elements are matched by class name in the path, which is why the object
				// name must be unique in the system.
				return parsedPath.getClassName().equals(classElement.getObjectName());
			}

			return false;
		});
	}

	@Override
	public void close() {
		FileSystemUtils.close(zipFile);
		// The ZIP is closed first, then the Git importer.
		zipImporter.close();
	}

}
