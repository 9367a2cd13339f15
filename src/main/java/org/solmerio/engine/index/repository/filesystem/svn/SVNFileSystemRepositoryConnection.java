package org.solmerio.engine.index.repository.filesystem.svn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.exec.CommandLine;
import org.solmerio.engine.commons.lang.ValueHolder;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.filesystem.FileSystemCacheEntry;
import org.solmerio.engine.index.repository.filesystem.FileSystemCacheIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection;
import org.solmerio.engine.index.repository.filesystem.svn.cmake.CMakeCompileCommandReader;
import org.solmerio.engine.index.repository.filesystem.svn.cmake.CompileCommand;
import org.solmerio.engine.index.repository.filesystem.svn.cmake.CompileCommandDetails;
import org.solmerio.engine.index.repository.svn.SVNRepositoryConnection;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.ITokenElementDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc2.SvnCheckout;
import org.tmatesoft.svn.core.wc2.SvnCleanup;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;
import org.tmatesoft.svn.core.wc2.SvnUpdate;

/**
 * Implementation of {@link IRepositoryConnection} for svn based filesystem
 * repositories. This is similar to {@link SVNRepositoryConnection} only that
 * this implementation does not perform just do ChangeSet extration and content
 * access purely via the SVNKit API.
 *
 */
public class SVNFileSystemRepositoryConnection extends SVNRepositoryConnection {

	private static final String MAIN_REPOSITORY_IDENTIFIER = "main";

	/** Corresponds to the checkout directory of the project to be analyzed. */
	private final File workingDirectory;

	/**
	 * This is a reference to the actual cache data being persisted between each
	 * individual workload execution by the persistence container.
	 */
	private final FileSystemCacheIndex cacheIndex;

	/**
	 * The mapping index is responsible for mapping external repository
	 * identifiers to additional information such as the svn URL and the relative
	 * path to the project root directory.
	 */
	private final SvnExternalIdToInfoMappingIndex mappingIndex;

	/**
	 * SvnOperation factory that is able to perform additional SVN operations
	 * required for creating/crawling and analyzing working copy contents.
	 */
	private final SvnOperationFactory svnOperationFactory = new SvnOperationFactory();

	/**
	 * Used to report information about the process of extracting SVN
	 * information.
	 */
	private final ISolmeRioLogger logger;

	/**
	 * Stores the file path (relative to the working directory or absolute) to the
	 * CMake compile commands file. This file is required for building a proper
	 * token cache.
	 */
	private final String cmakeCompilationsCommandsFile;

	/** The build commands to be run after extracting all external repos. */
	private final String buildCommands;

	/** Responsible for establishing the SVN connection. */
	private final SVNClientManager clientManager;

	/** Cache for cmake compile command details */
	HashMap<String, CompileCommandDetails> compileCommandDetailsCache = null;

	/** Path to additional file list file */
	private final File additionalFileListFilePath;

	/** Constructor. */
	public SVNFileSystemRepositoryConnection(String connectionIdentifier, String url, String userName, String password,
			String workingDirectory, IncludeExcludeAntPatternSupport patternSupport, Long startRevision,
			List<String> paths, List<String> excludedDirectories, FileSystemCacheIndex cacheIndex,
			SvnExternalIdToInfoMappingIndex mappingIndex, ISolmeRioLogger logger, String cmakeCompilationCommandsFile,
			String buildCommands, String includeAdditionalFileListPath) throws RepositoryException {

		super(connectionIdentifier, url, userName, password, patternSupport, startRevision, paths,
				excludedDirectories);

		this.workingDirectory = validateDirectory(workingDirectory);
		this.cacheIndex = cacheIndex;
		this.mappingIndex = mappingIndex;
		svnOperationFactory.setAuthenticationManager(repository.getAuthenticationManager());
		this.clientManager = SVNClientManager.newInstance(null, repository.getAuthenticationManager());
		this.logger = logger;
		this.cmakeCompilationsCommandsFile = cmakeCompilationCommandsFile;
		this.buildCommands = buildCommands;
		// The additional file list path goes through the same existence check, so a configured but
		// missing file fails construction; an empty value yields null.
		this.additionalFileListFilePath = validateDirectory(includeAdditionalFileListPath);
	}

	/** Checks the directory string for correctness. */
	private static File validateDirectory(String directory) throws RepositoryException {
		try {
			if (StringUtils.isEmpty(directory)) {
				// An empty directory string is allowed and yields null rather than an error.
				return null;
			}
			File tempDirectory = new File(directory);
			if (!tempDirectory.exists()) {
				throw new RepositoryException("The directory '" + tempDirectory.getAbsolutePath() + "' does not exist.");
			}
			return tempDirectory.getCanonicalFile();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the working copy content for the specified revision and path. The
	 * call to {@link #updateOrCheckoutWorkingCopy(ExternalRepositoryInfo)} ensure
	 * that the working copy is at the proper revision.
	 */
	@Override
	public byte[] getContent(String path, String revision) throws RepositoryException {
		try {
			updateOrCheckoutWorkingCopy(getOrCreateInfo(revision));
			return readContent(path);
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Could not read file from filesystem: " + path, e);
		}
	}

	/**
	 * Retrieves the {@link ExternalRepositoryInfo} instance associated with the
	 * provided revision.
	 */
	private ExternalRepositoryInfo getOrCreateInfo(String revision) throws StorageException, RepositoryException {
		// A plain revision number has no repository id and refers to the main repository, so its
		// info is built on the fly with an empty relative path; a "<number>-<id>" revision is
		// looked up in the mapping index and may be null if the id was never stored.
		if (!revision.contains("-")) {
			return new ExternalRepositoryInfo(repository.getLocation().toDecodedString(), "", Long.parseLong(revision),
					getTimestampForRevision(revision));
		}
		return mappingIndex.getValue(getRepositoryIDFrom(revision));
	}

	@Override
	public Pair<String, String> getNextRelevantRevisionAfter(String lastRevision, int numSuccessorsToCheck,
			String endRevision) throws RepositoryException {

		Long timestamp = getTimestampForRevision(lastRevision);
		Collection<ExternalRepositoryInfo> result = findRevisions(timestamp);
		if (result.isEmpty()) {
			return new Pair<>(null, endRevision);
		}
		ExternalRepositoryInfo repoInfo = result.iterator().next();
		updateOrCheckoutWorkingCopy(repoInfo);

		String id = getIdFor(repoInfo.getPath());
		try {
			mappingIndex.setValue(id, repoInfo);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		return new Pair<>(getRevisionString(repoInfo.getRevision(), id), getRevisionString(repoInfo.getRevision(), id));
	}

	/**
	 * Returns the index in which information for the specified path can be stored.
	 */
	public String getIdFor(String path) {
		if (StringUtils.isEmpty(path)) {
			return MAIN_REPOSITORY_IDENTIFIER;
		}
		// External paths are hashed so the id is a fixed-length hex string with no '-', keeping
		// getRepositoryIDFrom able to split "<revision>-<id>" at the first dash. The empty path is
		// the main repository and maps to "main" instead.
		return Digester.createMD5Digest(path);
	}

	/**
	 * Returns a string representing the provided revision along with the repository
	 * identifier (used to differentiate between, for example projects referenced as
	 * externals from a main repository).
	 */
	private static String getRevisionString(Long revisionNumber, String repoId) {
		// Builds the "<revision>-<id>" form parsed by getRepositoryIDFrom, e.g. revision 42 of the
		// main repository gives "42-main".
		return String.valueOf(revisionNumber) + "-" + repoId;
	}

	@Override
	public long getTimestampForRevision(String revision) throws RepositoryException {
		if (revision == null) {
			return super.getTimestampForRevision(getFirstRevision());
		}
		if (!revision.contains("-")) {
			return super.getTimestampForRevision(revision);
		}
		String identifier = getRepositoryIDFrom(revision);
		try {
			ExternalRepositoryInfo externalInfo = mappingIndex.getValue(identifier);
			return externalInfo.getTimestamp();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * This function checks if the workspace available at {@link #workingDirectory}
	 * is up-to-date and performs an update/checkout followed by the build commands
	 * otherwise. For performance reasons this function must be super-fast if the
	 * workspace is already at the correct revision.
	 */
	private void updateOrCheckoutWorkingCopy(ExternalRepositoryInfo repositoryInfo) throws RepositoryException {
		try {
			Long timestamp = repositoryInfo.getTimestamp();
			// Early exit that keeps repeated calls for the same revision cheap: the workspace
			// timestamp records the last state checked out. The comparison is between a boxed Long
			// and the value returned by getWorkspaceTimestamp; if that also returns a Long, ==
			// compares references, not values.
			if (timestamp == mappingIndex.getWorkspaceTimestamp()) {
				return;
			}
			SVNRevision targetRevision = SVNRevision.create(repositoryInfo.getRevision());
			if (SvnOperationFactory.isWorkingCopyRoot(workingDirectory)) {
				updateWorkspace(repositoryInfo, targetRevision);
			} else {
				checkoutWorkspace(repositoryInfo, targetRevision);
			}
			// Stored only after a successful update or checkout, so a failed SVN operation leaves
			// the old timestamp and the next call retries.
			mappingIndex.setWorkspaceTimestamp(timestamp);
		} catch (SVNException | StorageException e) {
			throw new RepositoryException("Error updating working copy to revision " + repositoryInfo.getTimestamp()
					+ ". Message: " + e.getMessage(), e);
		}
		// Build commands run after every actual update or checkout, but not on the early return,
		// so the CMake commands file matches the current workspace revision.
		runBuildCommands();
	}

	/**
	 * Executes the configured build commands (separated by ';') within the
	 * workingDirectory, after deleting an existing CMake compile commands file.
	 */
	private void runBuildCommands() throws RepositoryException {
		if (StringUtils.isEmpty(buildCommands)) {
			return;
		}

		long start = System.currentTimeMillis();
		File cmakeBuildFile = getCMakeCommandsFile();
		// The old commands file is deleted first so a failed build cannot leave a stale file that
		// looks current.
		if (cmakeBuildFile.exists()) {
			cmakeBuildFile.delete();
		}

		// Commands are split on ';' and run one after another in the working directory; output on
		// stderr is only logged as a warning and does not stop the remaining commands.
		for (String command : buildCommands.split(";")) {
			CommandLine commandLine = CommandLine.parse(command);

			try {
				List<String> commandList = new ArrayList<>();
				commandList.add(commandLine.getExecutable());
				commandList.addAll(Arrays.asList(commandLine.getArguments()));
				ProcessBuilder processBuilder = new ProcessBuilder(commandList);
				processBuilder.directory(workingDirectory);

				ProcessUtils.ExecutionResult result = ProcessUtils.execute(processBuilder);
				if (!result.getStdout().isEmpty()) {
					logger.info("Executed '" + command + "':" + result.getStdout());
				}
				if (!result.getStderr().isEmpty()) {
					logger.warn("Problem executing command '" + command + "': " + result.getStderr());

				}
			} catch (IOException e) {
				throw new RepositoryException(
						"Exception executing command: '" + command + "'. Error: " + e.getMessage(), e);
			}
		}

		logger.info("Running build commands took: " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Creates and returns the file corresponding to the
	 * {@link #cmakeCompilationsCommandsFile} defined within the
	 * {@link #workingDirectory} or the root.
	 */
	private File getCMakeCommandsFile() {
		File cmakeBuildFile = new File(workingDirectory, cmakeCompilationsCommandsFile);
		if (!cmakeBuildFile.exists()) {
			// Falls back to treating the configured name as relative to the process directory or
			// as absolute when it does not exist under the working directory.
			cmakeBuildFile = new File(cmakeCompilationsCommandsFile);
		}
		return cmakeBuildFile;
	}

	/** Returns an {@link SVNRevision} for the provided timestamp. */
	private static SVNRevision createTargetRevision(Long timestamp) {
		// One millisecond is added so the dated revision resolves to the revision committed at the
		// timestamp itself and not the one before it, e.g. timestamp 1000 queries the repository
		// state at 1001.
		return SVNRevision.create(new Date(timestamp + 1));
	}

	/**
	 * Performs a checkout for the timestamp represented by the provided
	 * {@link ExternalRepositoryInfo} instance.
	 */
	private void checkoutWorkspace(ExternalRepositoryInfo repoInfo, SVNRevision targetRevision) throws SVNException {
		long start = System.currentTimeMillis();
		logger.info("Checking out repo for: r" + repoInfo.getRevision());

		SvnCheckout checkout = svnOperationFactory.createCheckout();
		checkout.setSingleTarget(SvnTarget.fromFile(workingDirectory));
		checkout.setSource(SvnTarget.fromURL(repository.getLocation()));
		checkout.setRevision(SVNRevision.create(repoInfo.getRevision()));
		// Externals are pinned to the same target revision through the handler instead of
		// following their own head.
		checkout.setExternalsHandler(new SVNExternalsExplicitVersionHandler(targetRevision));
		checkout.run();
		logger.info("Checkout took: " + (System.currentTimeMillis() - start) + "ms.");
	}

	/**
	 * Updates the workspace contents to the targetRevision. A {@link SvnCleanup}
	 * operation is performed if necessary (working copy is locked).
	 */
	private void updateWorkspace(ExternalRepositoryInfo repoInfo, SVNRevision targetRevision) throws SVNException {
		if (isCleanupForWorkspaceNeeded(repoInfo, targetRevision)) {
			cleanupWorkspace(repoInfo);
		}
		long start = System.currentTimeMillis();

		SvnUpdate update = svnOperationFactory.createUpdate();
		update.setDepth(SVNDepth.INFINITY);
		// An empty info path targets the working directory itself; an external's path targets its
		// subdirectory, so only that part of the workspace is updated.
		File targetPath = new File(workingDirectory, repoInfo.getPath());
		update.setSingleTarget(SvnTarget.fromFile(targetPath));
		update.setRevision(targetRevision);
		update.setExternalsHandler(new SVNExternalsExplicitVersionHandler(targetRevision));
		logger.info("Updating repo for: r" + targetRevision + " on target: " + targetPath);
		// Lets the update create missing parent directories when an external's subdirectory does
		// not exist yet.
		update.setMakeParents(true);
		update.run();
		logger.info("Update took: " + (System.currentTimeMillis() - start) + "ms.");
	}

	/** Checks whether a cleanup is necessary for the workspace. */
	private boolean isCleanupForWorkspaceNeeded(ExternalRepositoryInfo repoInfo, SVNRevision targetRevision)
			throws SVNException {
		File targetPath = new File(workingDirectory, repoInfo.getPath());
		final ValueHolder<Boolean> lockedItemsExist = new ValueHolder<>(false);
		ISVNStatusHandler statusHandler = new ISVNStatusHandler() {
			@Override
			public void handleStatus(SVNStatus status) {
				if (status.isLocked()) {
					lockedItemsExist.setValue(true);
				}
			}
		};
		// Any locked item under the target marks the workspace as needing cleanup before the
		// update; the handler only ever sets the flag to true.
		clientManager.getStatusClient().doStatus(targetPath, targetRevision, SVNDepth.INFINITY, false, true, false,
				false, statusHandler, null);
		return lockedItemsExist.getValue();
	}

	/**
	 * Performs a {@link SvnCleanup} operation at the target workspace as
	 * represented by the provided {@link ExternalRepositoryInfo} instance.
	 */
	private void cleanupWorkspace(ExternalRepositoryInfo repoInfo) throws SVNException {
		long start = System.currentTimeMillis();
		SvnCleanup cleanup = svnOperationFactory.createCleanup();
		File targetPath = new File(workingDirectory, repoInfo.getPath());
		cleanup.setSingleTarget(SvnTarget.fromFile(targetPath));
		cleanup.setDepth(SVNDepth.INFINITY);
		logger.info("Performing a cleanup for: " + targetPath);
		cleanup.run();
		logger.info("Cleanup took: " + (System.currentTimeMillis() - start) + "ms.");
	}

	/**
	 * Returns the ID for the rep represented by the provided revision (which must
	 * be in the format specified by {@link #getRevisionString(Long, String)}).
	 */
	private static String getRepositoryIDFrom(String revision) {
		// Revision strings of the form "<number>-<id>" are split at the first '-' only, so
		// "42-main" yields "main" and an MD5 hex id passes through whole. A string without '-'
		// throws ArrayIndexOutOfBoundsException here, which is why callers test contains("-")
		// first.
		return revision.split("-", 2)[1];
	}

	/**
	 * Returns a sorted list of potential {@link ExternalRepositoryInfo} instances
	 * describing the oldest possible examinable revisions (for each individual
	 * external location) that are defined to be located after the specified
	 * timestamp.
	 */
	private Collection<ExternalRepositoryInfo> findRevisions(Long timestamp) throws RepositoryException {
		try {
			PairList<String, String> externalsMapping = new PairList<>();
			SVNRevision startRevision = createTargetRevision(timestamp);
			// Externals are only listed once the main repository has an entry in the mapping
			// index, so on the first run only the main repository itself is examined.
			ExternalRepositoryInfo mainRepoInfo = mappingIndex.getValue(MAIN_REPOSITORY_IDENTIFIER);
			if (mainRepoInfo != null) {
				long time = System.currentTimeMillis();
				logger.info("Retrieving svn externals...");
				externalsMapping = SVNExternalUtils.getExternals(repository,
						SVNRevision.create(mainRepoInfo.getRevision()), logger);
				logger.info("Externals retrieval took " + (System.currentTimeMillis() - time) + "ms:" + externalsMapping);
			}
			// A sorted set is used so the first element, which getNextRelevantRevisionAfter takes,
			// follows the ordering of ExternalRepositoryInfo across all externals and the main
			// repository.
			SortedSet<ExternalRepositoryInfo> entrySet = new TreeSet<>();
			long time = System.currentTimeMillis();
			for (int i = 0; i < externalsMapping.size(); i++) {
				String url = externalsMapping.getFirst(i);
				String path = externalsMapping.getSecond(i);
				retrieveInfos(startRevision, entrySet, url, path);
			}
			// The main repository is examined with an empty path, matching the "main" id used by
			// getIdFor.
			retrieveInfos(startRevision, entrySet, repository.getLocation().toDecodedString(), "");
			logger.info("Retrieving logs took " + (System.currentTimeMillis() - time) + "ms");
			return entrySet;
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Helper method for {@link #findRevisions(Long)}. This method is responsible for
	 * retrieving (if necessary) svn log entries for the specified url and target
	 * path and corresponding revision timestamps.
	 *
	 */
	private void retrieveInfos(SVNRevision startRevision, SortedSet<ExternalRepositoryInfo> entrySet, String url,
			String path) throws StorageException, SVNException {

		ExternalRepositoryInfo info = mappingIndex.getValue(getIdFor(path));
		SVNRepository repository = SVNUtils.createRepository(url, null, null);
		repository.setAuthenticationManager(this.repository.getAuthenticationManager());
		if (info != null) {
			// A timestamp of -1 marks an entry stored when no log entries were found; the
			// repository is queried again only if its dated revision has moved past the stored
			// revision.
			if (info.getTimestamp() == -1L) {
				long currentRevision = repository.getDatedRevision(startRevision.getDate());
				if (info.getRevision() >= currentRevision) {
					return;
				}
			} else if (!info.hasBeenAnalyzed()) {
				entrySet.add(info);
				return;
			}
		}
		try {
			retrieveLogFromRepository(startRevision, entrySet, url, path, repository);
		} catch (SVNException e) {
			// A missing path is logged and skipped so that one deleted external does not stop the
			// search over the others; other SVN errors are logged as warnings and also skipped.
			if (e.getErrorMessage().getErrorCode().equals(SVNErrorCode.FS_NOT_FOUND)) {
				logger.info("External was not found anymore. Has it been deleted? : " + e.getMessage());
				return;
			}
			logger.warn("Problem retrieving logs: " + e.getMessage(), e);
		}
	}

	/** Helper method for {@link #retrieveInfos} */
	private void retrieveLogFromRepository(SVNRevision startRevision, SortedSet<ExternalRepositoryInfo> entrySet,
			String url, String path, SVNRepository repository) throws SVNException, StorageException {
		// Starts at the first revision after the one current at the start date; if that lies
		// beyond the latest revision there is nothing new and nothing is stored.
		long nextRevision = repository.getDatedRevision(startRevision.getDate()) + 1;
		long latestRevision = repository.getLatestRevision();
		if (nextRevision > latestRevision) {
			return;
		}
		long deletedRevision = -1;
		if (!StringUtils.isEmpty(path)) {
			// For an external, the log range ends just before the revision in which its path was
			// deleted; e.g. deleted in 90 gives end revision 89. The main repository and
			// non-deleted paths use HEAD.
			deletedRevision = repository.getDeletedRevision("", nextRevision - 1, latestRevision);
		}
		SVNRevision endRevision = SVNRevision.create(deletedRevision - 1);
		if (deletedRevision < 0) {
			endRevision = SVNRevision.HEAD;
		}
		startRevision = SVNRevision.create(nextRevision);
		logger.info("Gettings logs for " + url);
		ArrayList<SVNLogEntry> entries = SVNUtils.getLogEntries(url, startRevision, endRevision, clientManager);
		if (entries.isEmpty()) {
			// Records the next revision with timestamp -1 as a placeholder so retrieveInfos can
			// later tell whether the repository has advanced.
			ExternalRepositoryInfo info = new ExternalRepositoryInfo(url, path, nextRevision, -1L);
			mappingIndex.setValue(getIdFor(path), info);
		}
		for (SVNLogEntry logEntry : entries) {
			ExternalRepositoryInfo info = new ExternalRepositoryInfo(url, path, logEntry);
			// Each entry overwrites the same id, so after the loop the mapping index holds the
			// last log entry, while the sorted set keeps all of them.
			mappingIndex.setValue(getIdFor(path), info);
			entrySet.add(info);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(String revision) throws RepositoryException {
		try {
			String id = getRepositoryIDFrom(revision);
			ExternalRepositoryInfo info = mappingIndex.getValue(id);
			// The stored info for the id is taken as the revision to describe; a single-revision
			// log query is expected to return exactly one entry, read at index 0.
			SVNRevision svnRevision = SVNRevision.create(info.getRevision());
			ArrayList<SVNLogEntry> entries = SVNUtils.getLogEntries(info.getUrl(), svnRevision, svnRevision,
					clientManager);
			SVNLogEntry logEntry = entries.get(0);
			RepositoryChangeSet changeSet = new RepositoryChangeSet(revision, logEntry.getDate().getTime(),
					logEntry.getAuthor(), logEntry.getMessage(), patternSupport,
					SVNUtils.obtainTimestampForRevision(startRevision, rootRepository));
			attachPathsToChangeSet(logEntry, changeSet, revision);
			// Marked analyzed only after the paths are attached, so a failure above leaves the
			// revision to be reported again by retrieveInfos.
			info.setHasBeenAnalyzed();
			mappingIndex.setValue(id, info);
			return changeSet;
		} catch (SVNException | StorageException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Attaches all file paths that have been added, edited or deleted since the
	 * workspace has last been updated to the change set and updates the cache.
	 */
	private void attachPathsToChangeSet(SVNLogEntry logEntry, RepositoryChangeSet changeSet, String revision)
			throws RepositoryException, StorageException, IOException {

		// Crawling brings the working copy to the revision, so the comparison below runs against
		// the files of that revision.
		Set<String> filesInWorkspace = doCrawl(revision);
		String workingDirectoryPath = workingDirectory.getAbsolutePath();
		// retrieve all entries available in the cache for the supplied working
		// directory
		List<FileSystemCacheEntry> cachedElements = cacheIndex.getEntriesForBasepath(connectionIdentifier,
				workingDirectoryPath);

		for (FileSystemCacheEntry cacheEntry : cachedElements) {
			// As soon as a path is available in both "sets"
			// we first make sure to detect changes before
			// we remove the path from the set.
			if (filesInWorkspace.contains(cacheEntry.getPath())) {
				byte[] fileSystemContent = readContent(cacheEntry.getPath());
				// Edits are detected by comparing full file contents with the cached bytes, not by
				// SVN metadata.
				if (!Arrays.equals(cacheEntry.getContents(), fileSystemContent)) {
					changeSet.addChange(cacheEntry.getPath(), ERepositoryChangeType.EDIT);
					// update cache entry
					cacheIndex.setValue(connectionIdentifier, workingDirectoryPath, cacheEntry.getPath(),
							new FileSystemCacheEntry(cacheEntry.getPath(), fileSystemContent, logEntry.getRevision()));
				}
				// Removing matched paths leaves only the files unknown to the cache, which the
				// following loop reports as additions.
				filesInWorkspace.remove(cacheEntry.getPath());
			} else {
				changeSet.addChange(cacheEntry.getPath(), ERepositoryChangeType.DELETE);
				cacheIndex.removeValue(connectionIdentifier, workingDirectoryPath, cacheEntry.getPath());
			}
		}
		for (String file : filesInWorkspace) {
			changeSet.addChange(file, ERepositoryChangeType.ADD);
			cacheIndex.setValue(connectionIdentifier, workingDirectoryPath, file,
					createCacheEntry(file, logEntry.getRevision()));
		}
	}

	/**
	 * Returns the contents of the file specified via the provided path relative to
	 * the {@link #workingDirectory}.
	 */
	private byte[] readContent(String path) throws FileNotFoundException, IOException {
		return FileSystemUtils.readFileBinary(new File(workingDirectory, path));
	}

	/** Returns a new {@link FileSystemCacheEntry} for the specified arguments. */
	private FileSystemCacheEntry createCacheEntry(String path, long revision) throws IOException {
		byte[] fileSystemContent = readContent(path);
		return new FileSystemCacheEntry(path, fileSystemContent, revision);
	}

	/** Returns a new {@link FileSystemCacheEntry} for the specified arguments. */
	private FileSystemCacheEntry createCacheEntry(String path, String revision) throws IOException {
		return createCacheEntry(path, Long.parseLong(revision));
	}

	@Override
	public Set<String> crawl(String revision) throws RepositoryException {
		Set<String> paths = super.crawl(revision);

		for (String path : paths) {
			try {
				// Parsing the revision with Long.parseLong fails for "<number>-<id>" revisions,
				// which surfaces as a RepositoryException.
				FileSystemCacheEntry cacheEntry = createCacheEntry(path, revision);
				cacheIndex.setValue(connectionIdentifier, workingDirectory.getAbsolutePath(), path, cacheEntry);
			} catch (NumberFormatException | StorageException | IOException e) {
				throw new RepositoryException(e);
			}
		}

		return paths;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> doCrawl(String revision) throws RepositoryException {
		try {
			updateOrCheckoutWorkingCopy(getOrCreateInfo(revision));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

		List<File> includedFiles = getIncludedFiles();
		Set<String> result = new HashSet<>();

		for (File file : includedFiles) {
			// Only regular files inside the working directory are kept, since file lists from
			// CMake or the additional list may name paths elsewhere.
			if (file.isFile() && file.getAbsolutePath().startsWith(workingDirectory.getAbsolutePath())) {
				result.add(FileSystemRepositoryConnection.getRelativePath(file, workingDirectory));
			}
		}

		return result;
	}

	/**
	 * Returns the files listed in the compile commands file and the additional
	 * file list file (if configured). If none are found, all files of the working
	 * directory matching the include and exclude patterns are returned.
	 */
	private List<File> getIncludedFiles() throws RepositoryException {

		List<File> result = new ArrayList<>();
		// if supported cmake file is configured
		if (!StringUtils.isEmpty(cmakeCompilationsCommandsFile)) {
			result.addAll(getIncludedFilesFromCompileCommandsFile());
		}
		if (additionalFileListFilePath != null) {
			result.addAll(getIncludedFilesFromAdditionalFileListFile(additionalFileListFilePath));
		}
		// The full directory scan is a fallback used only when neither configured list produced a
		// file.
		if (result.isEmpty()) {
			result.addAll(getAllSupportedFilesInWorkingDirectory());
		}
		return result;
	}

	/** Filters all include and exclude patterns on every file in the workspace */
	private List<File> getAllSupportedFilesInWorkingDirectory() {
		List<File> result = new ArrayList<>();
		List<File> files = FileSystemUtils.listFilesRecursively(workingDirectory);
		for (File file : files) {
			if (patternSupport.isIncluded(FileSystemUtils.normalizeSeparators(file.getAbsolutePath()))) {
				result.add(file);
			}
		}
		return result;
	}

	/** Reads the file at path and returns a list of all included files */
	private static List<File> getIncludedFilesFromAdditionalFileListFile(File additionalFileListPath)
			throws RepositoryException {
		try {
			List<String> lines = FileSystemUtils.readLinesUTF8(additionalFileListPath);
			// Each line becomes a File as written, so relative lines resolve against the process
			// directory, not the working directory.
			return CollectionUtils.map(lines, line -> new File(line));
		} catch (IOException e) {
			throw new RepositoryException(
					" Could not read file[" + additionalFileListPath.getAbsolutePath() + "]. " + e.getMessage(), e);
		}
	}

	/** Returns all files included in the compile commands file. */
	private List<File> getIncludedFilesFromCompileCommandsFile() throws RepositoryException {
		File cmakeCompilationFile = getCMakeCommandsFile();
		if (cmakeCompilationFile.exists()) {
			long start = System.currentTimeMillis();
			List<File> result = CMakeCompileCommandReader.collectIncludedFilesFromCMake(cmakeCompilationFile, logger);
			logger.info("Collecting included files took: " + (System.currentTimeMillis() - start) + "ms");
			return result;
		}
		// When the CMake file is missing, the previously cached paths are reused so the file set
		// does not collapse to nothing.
		logger.error("Specified CMake Compilation Command file, but it did not exist. Maybe the build failed?");
		try {
			List<FileSystemCacheEntry> cacheEntries = cacheIndex.getEntriesForBasepath(connectionIdentifier,
					workingDirectory.getAbsolutePath());
			return CollectionUtils.map(cacheEntries, entry -> new File(workingDirectory, entry.getPath()));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ITokenElementDetail> getContentDetails(String path, String revision) {
		File cmakeCompilationFile = getCMakeCommandsFile();
		// The CMake details are used only when the file exists; paths without an entry fall back
		// to the default details.
		if (!workingDirectory.equals(cmakeCompilationFile) && cmakeCompilationFile.exists()) {
			initCMakeCache(cmakeCompilationFile);

			List<ITokenElementDetail> elementDetails = new ArrayList<>();
			CompileCommandDetails details = compileCommandDetailsCache.get(path);
			if (details == null) {
				return super.getContentDetails(path, revision);
			}

			IncludePathDetail includePathDetail = new IncludePathDetail();
			includePathDetail.addToPath(details.getIncludePaths());
			DefinitionsDetail definitionsDetail = new DefinitionsDetail();

			for (Map.Entry<String, String> entry : details.getPreprocessorCommands().entrySet()) {
				String value = entry.getValue();
				if (value == null) {
					// Definitions without a value are stored with an empty string.
					value = "";
				}
				definitionsDetail.addDefinition(entry.getKey(), value);
			}

			elementDetails.add(includePathDetail);
			elementDetails.add(definitionsDetail);

			return elementDetails;
		}
		return super.getContentDetails(path, revision);
	}

	/** Initiates the {@link #compileCommandDetailsCache} */
	private void initCMakeCache(File cmakeCompilationFile) {
		// Built once per connection; a read error is only logged and leaves the cache empty, so
		// all later lookups fall back to the default details.
		if (compileCommandDetailsCache == null) {
			compileCommandDetailsCache = new HashMap<>();
			try {
				List<CompileCommand> commands = CompileCommand.fromFile(cmakeCompilationFile);
				List<CompileCommandDetails> details = CMakeCompileCommandReader.createCompileCommandDetails(commands);

				for (CompileCommandDetails compileCommandDetails : details) {
					// the cache keys are paths relative to the working
					// directory
					String path = FileSystemRepositoryConnection
							.getRelativePath(new File(compileCommandDetails.getFile()), workingDirectory);
					compileCommandDetailsCache.put(path, compileCommandDetails);
				}
			} catch (SolmeRioException | IOException e) {
				logger.warn("Problems reading cmake file: " + e.getMessage(), e);
			}
		}
	}
}
