package com.melnevo.index.testgap.tfs;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.testgap.dotnet.DotNetProgramVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;

import eu.galriro.solmerio.engine.dotnet.assembly.AssemblyAnalyzerExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.index.ExternalNotificationServiceBase;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.FilenameFilter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Service that handles SOAP notifications for finished TFS builds. Current limitations:
 *
 * <ul>
 * <li>The given drop locations are assumed to be UNC paths to SMB shares.</li>
 * <li>The given drop locations must be accessible by the Melnevo engine, i.e. they must point to a Windows share on
 * the same machine (but possibly a UNC path), or into a directory that is mounted (or symlinked) to Melnevo.</li>
 * </ul>
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = TfsBuildNotificationService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for handling TFS SOAP build success notifications.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "success", description = "Handles the given SOAP message."
		+ " The target must be the project for which the build was run.")
public class TfsBuildNotificationService extends ExternalNotificationServiceBase {

	/**
	 * Backup file name timestamp format:
	 * <ul>
	 * <li>year with four digits</li>
	 * <li>month with two digits</li>
	 * <li>day with two digits</li>
	 * <li>hour with two digits</li>
	 * <li>minute with two digits</li>
	 * <li>second with two digits</li>
	 * </ul>
	 */
	private static final DateTimeFormatter BACKUP_TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd-HH-mm-ss");

	/** The URL at which this service can be reached. */
	public static final String SERVICE_NAME = "tfs-build-notifications";

	/**
	 * Regular expression for TFS revision numbers. Allows only numbers. Asterisks, letters and other special
	 * characters are invalid in this context.
	 */
	private static final Pattern TFS_REVISION_NUMBER_PATTERN = Pattern.compile("^[0-9]+$");

	@Override
	public HttpResult process(HttpQuery query) throws InternalServiceException, StorageException, BadRequestException,
			ServicePermissions.UnauthorizedException {
		checkPermissions(query);

		BuildXmlHandler buildData = parseSoapMessage(query);
		long timestamp = getTimestampForRevision(buildData.getRevision());

		TfsBuildSupportOption option = getBuildSupportOption();

		File dropLocation = option.resolveDropLocation(buildData.getDropLocation());
		if (dropLocation == null) {
			throw new InternalServiceException(
					"Could not resolve drop location " + buildData.getDropLocation() + " to a readable directory.");
		}

		String version = readVersionFromVersionAssembly(dropLocation, option);
		DotNetProgramVersionIndex versionIndex = openIndexInProject("dot-net-program-versions",
				DotNetProgramVersionIndex.class, null);
		versionIndex.setValueUnlessItExists(version, timestamp);

		processPdbs(dropLocation, timestamp, option, version);

		return SUCCESS;
	}

	private void processPdbs(File dropLocation, long timestamp, TfsBuildSupportOption option, String version)
			throws InternalServiceException, StorageException {
		IncludeExcludeAntPatternSupport patterns = option.getPdbIncludeExcludePatterns();
		List<File> pdbFiles = FileSystemUtils.listFilesRecursively(dropLocation,
				patterns.getRelativeFileFilter(dropLocation.toPath()));

		if (pdbFiles.isEmpty()) {
			throw new InternalServiceException(
					"Could not find any PDB files matching the include/exclude patterns in drop location "
							+ dropLocation);
		}

		backupPdbFiles(pdbFiles, version, dropLocation.toPath());

		MethodMappingUtils.extractAndStoreMethodMappings(timestamp, pdbFiles, getProjectStorageSystem(), getLogger());
	}

	/**
	 * Reads the program version from the version assembly in the given drop location. Throws service exceptions if it
	 * cannot be found for whatever reason.
	 */
	private String readVersionFromVersionAssembly(File dropLocation, TfsBuildSupportOption option)
			throws InternalServiceException {
		if (StringUtils.isEmpty(option.versionAssembly)) {
			throw new InternalServiceException(
					"No version assembly is configured for this project. Please change the project options.");
		}

		List<File> assemblies = FileSystemUtils.listFilesRecursively(dropLocation,
				new FilenameFilter(Arrays.asList(option.versionAssembly)));

		if (assemblies.isEmpty()) {
			throw new InternalServiceException(
					"Could not locate version assembly " + option.versionAssembly + " in the drop location "
							+ dropLocation);
		} else if (assemblies.size() > 1) {
			getLogger().warn("Found more than one instance of version assembly " + option.versionAssembly
					+ " in the drop location: " + CollectionUtils.map(assemblies, File::getAbsolutePath)
					+ ". Using the first one.");
		}

		String assemblyPath = assemblies.get(0).getAbsolutePath();
		try {
			return new AssemblyAnalyzerExecutor().analyzeAssemblyAndThrowExceptionOnError(assemblyPath).getVersion();
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private TfsBuildSupportOption getBuildSupportOption() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openIndexInProject("project-options", ProjectOptionIndex.class,
				null);

		TfsBuildSupportOption option = (TfsBuildSupportOption) ProjectOptionRegistry.getInstance().getOption(
				getServiceInfo().getProjectName(), TfsBuildSupportOption.OPTION_NAME, null, TfsBuildSupportOption.class,
				projectOptionIndex);

		CCSMAssert.isNotNull(option, "The " + TfsBuildSupportOption.class.getName() + " could not be found");
		return option;
	}

	private BuildXmlHandler parseSoapMessage(HttpQuery query) throws BadRequestException {
		try {
			String soapMessage = query.getContent();
			TfsBuildSoapMessageHandler soapHandler = new TfsBuildSoapMessageHandler(getLogger());
			XMLUtils.parseSAX(soapMessage, soapHandler);

			// The message body is HTML-encoded XML; we deserialize to XML
			BuildXmlHandler buildXmlHandler = new BuildXmlHandler();
			String body = soapHandler.getDecodedMessageBody();

			XMLUtils.parseSAX(body, buildXmlHandler);
			return buildXmlHandler;
		} catch (SAXException | IOException e) {
			throw new BadRequestException("Could not parse SOAP message", e);
		}
	}

	/**
	 * Searches for the closest known timestamp to the given revision. I.e. the timestamp for the revision (if known) or
	 * the first commit before the given revision (if any).
	 *
	 * @throws StorageException
	 *             is thrown, if there is no smaller or equally sized revision in the index.
	 */
	private long getTimestampForRevision(long revision) throws StorageException {
		RepositoryRevisionIndex index = openIndexInProject("revisions", RepositoryRevisionIndex.class,
				null);
		NavigableSet<Long> revisions = index.getAllRevisions().stream()
				.filter(revisionString -> TFS_REVISION_NUMBER_PATTERN.matcher(revisionString).matches())
				.map(Long::parseLong).collect(Collectors.toCollection(TreeSet::new));

		Long closestRevision = revisions.floor(revision);
		if (closestRevision == null) {
			throw new StorageException("Could not find the timestamp for revision " + revision
					+ ". There is no known revision which is smaller than or equal to this revision.");
		}

		PairList<Long, String> timestamps = index.getTimestamps(Long.toString(closestRevision));
		return timestamps.stream().findFirst().map(Pair::getFirst)
				.orElseThrow(() -> new AssertionError("This can never happen. We checked above that there is a"
						+ " closest revision " + closestRevision + ", so there must be at least one entry here."));
	}

	/**
	 * Backs up the given PDB files into a zip file in the working directory.
	 */
	private void backupPdbFiles(List<File> pdbFiles, String programVersion, Path dropLocationPath)
			throws InternalServiceException, StorageException {
		File zipFile = getBackupZipFile(programVersion);
		try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : pdbFiles) {
				try {
					String relativePath = dropLocationPath.relativize(file.toPath()).toString();
					stream.putNextEntry(new ZipEntry(relativePath));
					stream.write(FileSystemUtils.readFileBinary(file));
				} catch (IOException e) {
					getLogger().error(
							"Failed to add " + file.getAbsolutePath() + " to PDB backup zip file "
									+ zipFile.getAbsolutePath(),
							e);
				}
			}
		} catch (IOException e) {
			getLogger().error("Failed to create PDB backup zip file " + zipFile.getAbsolutePath(), e);
		}
	}

	private File getBackupZipFile(String programVersion) throws StorageException, InternalServiceException {
		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(
				getServiceInfo().getRootStorageSystem(), MelnevoWorkingDirectoryOption.FALLBACK_WORKING_DIRECTORY);
		File backupDirectory = new File(workingDirectory,
				"tga-dotnet-pdb-backups/" + getServiceInfo().getProjectName());

		LocalDateTime time = LocalDateTime.now();
		String timestampString = time.format(BACKUP_TIMESTAMP_FORMATTER);
		File zipFile = new File(backupDirectory, programVersion + " " + timestampString + ".zip");
		try {
			FileSystemUtils.ensureParentDirectoryExists(zipFile);
		} catch (IOException e) {
			throw new InternalServiceException("Could not create PDB backup directory " + zipFile.getParent(), e);
		}
		return zipFile;
	}

}
