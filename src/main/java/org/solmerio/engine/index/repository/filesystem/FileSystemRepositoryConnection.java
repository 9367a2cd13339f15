package org.solmerio.engine.index.repository.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Data and logic to handle a conventional filesystem directory being read from the
 * filesystem and transformed into change sets.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The author used for a change set. */
	public static final String CHANGE_SET_AUTHOR = "Melnevo";

	/** The message used for a change set. */
	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	/** The time stamp used in the commit trees generated from this connection. */
	private final long timestamp;

	/** The base directory used for all file system access. */
	private final File baseDirectory;

	/**
	 * The raw store for the cache. This may <b>not be used directly</b> as access has to obey the
	 * branching, revision and time frame conditions. Use {@link #openCacheIndex} to obtain a
	 * working instance.
	 */
	private final IStore rawCacheIndex;

	/** The change set built up during the tree expansion. */
	private RepositoryChangeSet changeSet;

	/** Whether a hidden element connector should be used. */
	private final boolean hiddenElementConnector;

	/** Constructor */
	public FileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName, File baseDirectory,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport, long timestamp,
			IStore fileSystemCacheIndex, boolean hiddenElementConnector) {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		rawCacheIndex = fileSystemCacheIndex;
		this.hiddenElementConnector = hiddenElementConnector;
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {

		String latestRevision = commitTree.getLatestContainedRevisionByBranch().get(defaultBranchName);
		// The revision id is the connector's creation time in milliseconds, so every connection
		// instance writes under its own revision.
		long usedTimestamp = timestamp;
		// If a hidden-element connector finds no prior revision on the default branch, it uses the
		// fixed revision "2". This makes the first import deterministic rather than tied to the
		// current time.
		if (latestRevision == null && hiddenElementConnector) {
			// if the revision is null use a timestamp of 2ms after UNIX epoch and revisions (only timestamp)
			usedTimestamp = 2;
		}
			String revision = String.valueOf(usedTimestamp);
			try {
				// The cache index is opened read/write at this revision. Cache updates and the
				// change set written below land at that timestamp.
				FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision, true);
				updateCache(fileSystemCacheIndex);
				// updateCache sets changeSet to null when nothing was added, edited or deleted, so
				// no commit node is created.
				if (changeSet == null) {
					// Early end -> No changes found --> Don't create a new
					// commit node.
					return true;
				}

				CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, defaultBranchName);
				List<CommitTreeRevision> parentRevisions = createParentRevisionsList(latestRevision);

				// This guards against re-adding the same revision, for example "2" on a repeated
				// first import, as its own parent.
				if (parentRevisions.contains(commitTreeRevision)) {
					// If the new revision is already one of the parent
					// revisions, then to not add a revision cycle.
					return true;
				}

				// This writes the change set.
				fileSystemCacheIndex.setChangeSet(changeSet);

				// The node time is always the connection timestamp, even when the revision id was
				// forced to "2".
				commitTree.addNode(commitTreeRevision, timestamp, parentRevisions);
			} catch (StorageException e) {
				throw new RepositoryException("Unable to write changeset for revision: " + revision, e);
			}

		return true;
	}

	/** Simple helper method for creating the parent revision list if necessary. */
	private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		if (revision == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CommitTreeRevision(revision, defaultBranchName));
	}

	/**
	 * Part of the tree expansion. This sets the change set in the connection, compares modified file
	 * time stamps first, and then compares the file contents if necessary.
	 */
	private void updateCache(FileSystemCacheIndex fileSystemCacheIndex) throws RepositoryException {
		try {

			List<FileSystemCacheEntry> cacheEntries = fileSystemCacheIndex.getFileSystemCacheEntries(baseDirectory.getAbsolutePath
			());
			// The cached paths are collected so that new files can be detected with one set lookup
			// per file on disk.
			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}

			// changeSet must be created before the cache walks below, because addChangeToCache
			// appends to it.
			changeSet = createEmptyChangeSet();

			// New files are handled first and only from disk paths missing in the cache. The
			// edit/delete pass then walks only the entries loaded before this step, so no file is
			// reported twice.
			cacheNewFiles(relativeFilePathsFromCache, fileSystemCacheIndex);
			cacheModifiedOrDeletedFiles(cacheEntries, fileSystemCacheIndex);
		} catch (StorageException | IOException e) {
			// On failure the partial change set is dropped so that callers do not commit it.
			changeSet = null;
			throw new RepositoryException(e);
		}

		if (changeSet.isEmpty()) {
			// An empty changeset is discarded.
			changeSet = null;
		}

	}

	/** Creates the initially empty {@link RepositoryChangeSet}. */
	private RepositoryChangeSet createEmptyChangeSet() {
		return new RepositoryChangeSet(String.valueOf(timestamp), defaultBranchName, timestamp,
				CHANGE_SET_AUTHOR, getCommitMessage(), codePatternSupport, timestamp);
	}

	/** Returns the commit message used inside the changeset. */
	private String getCommitMessage() {
		// Example: "File system import/update <Thu Jan 01 00:00:00 UTC 1970>." The Date text
		// depends on the default time zone.
		return CHANGE_SET_MESSAGE + '<' + new Date(timestamp).toString() + ">.";
	}

	/** Adds the newly found files to the cache. */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException {
		for (File file : getIncludedFiles()) {
			String filename = getRelativePath(file, baseDirectory);
			if (relativeFilePathsFromCache.contains(filename)) {
				continue;
			}

			byte[] content = FileSystemUtils.readFileBinary(file);
			addChangeToCache(filename, ERepositoryChangeType.ADD, content, FileSystemUtils.getLastModifiedTimestamp(file), fileSystemCacheIndex);
		}
	}

	/** Adds the deleted and modified files to the cache. */
	private void cacheModifiedOrDeletedFiles(List<FileSystemCacheEntry> cachedEntries, FileSystemCacheIndex fileSystemCacheIndex)
			throws StorageException, IOException {
		for (FileSystemCacheEntry entry : cachedEntries) {
			File fileFromFS = new File(baseDirectory, entry.getPath());
			if (!fileFromFS.exists()) {
				// A deleted file has no content or time to store. Its cache entry is removed
				// instead.
				addChangeToCache(entry.getPath(), ERepositoryChangeType.DELETE, null, null, fileSystemCacheIndex);
			} else {
				cacheModifiedFile(entry, fileFromFS, fileSystemCacheIndex);
			}
		}
	}

	/** Caches a changed file if necessary */
	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException {
		long lastModifiedTimestamp = FileSystemUtils.getLastModifiedTimestamp(fileFromFS);
		// The file content is read only when the modification time differs. A changed time with
		// identical bytes yields no EDIT.
		if (lastModifiedTimestamp != entry.getLastModified()) {
			byte[] content = FileSystemUtils.readFileBinary(fileFromFS);
			if (!Arrays.equals(content, entry.getContents())) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT, content, lastModifiedTimestamp, fileSystemCacheIndex);
			}
		}
	}

	/**
	 * Adds the given item to the change set. If {@link ERepositoryChangeType#DELETE} is passed as parameter,
	 * contents and last modified are not necessary, as the entry is removed from the cache.
	 */
	private void addChangeToCache(String relativeFilePath, ERepositoryChangeType changeType, byte[] content, Long
			lastModified, FileSystemCacheIndex fileSystemCacheIndex) throws StorageException {
		if (changeType == ERepositoryChangeType.DELETE) {
			fileSystemCacheIndex.removeFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			fileSystemCacheIndex.setFileSystemCacheEntry(
					baseDirectory.getAbsolutePath(),
					relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content, lastModified));
		}

		changeSet.addChange(relativeFilePath, changeType);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/** Returns the list of all included files. */
	private List<File> getIncludedFiles() {
		// Only regular files are listed. Inclusion patterns are applied to the relative path, not
		// the absolute one.
		return FileSystemUtils.listFilesRecursively(baseDirectory, file -> file.isFile()
				&& isIncluded(getRelativePath(file, baseDirectory)));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		List<File> files = getIncludedFiles();

		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}

		return result;
	}

	/** Returns the relative path of the given file. */
	/* package */static String getRelativePath(File file, File baseDirectory) {
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();
		try {
			// Real paths resolve symlinks so that relativize works when the base directory is
			// reached through a link. If resolution fails, the given paths are used unchanged.
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException e) {
			// Fall back to the paths as given
		}
		Path relativePath = basePath.relativize(absolutePath);
		// Separators are normalized so that cache keys and change paths match across platforms.
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/**
	 * Helper method for requesting the cache index for this class. The behaviour is different for
	 * reading and writing access.
	 * 
	 * @param revision
	 *            The specific revision accessed.
	 * @param readWrite
	 *            Whether read and write access is requested.
	 * @return Read-only or read-write access to the index
	 */
	private FileSystemCacheIndex openCacheIndex(String revision, boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;

		// For writing, reads come from the branch head and writes are stamped with the revision;
		// reads alone see the revision. The revision must therefore be a numeric millisecond string.
		if (readWrite) {
			// Read/Write access to the HEAD version
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(defaultBranchName, Long.valueOf(revision));
		} else {
			// Read-only access to the given revision
			historyAccess = HistoryAccessOption.readTimestamp(defaultBranchName, Long.valueOf(revision));
		}

		return new FileSystemCacheIndex(historyAccess.createStore(rawCacheIndex,
				new SchemaEntry(FileSystemCacheIndex.class)));
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {

		try {
			FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision.getRevision(), false);
			FileSystemCacheEntry entry = fileSystemCacheIndex.getFileSystemCacheEntry(baseDirectory.getAbsolutePath(),
					path);
			// The cache entry is read at the revision. A path must be cached there to be found,
			// otherwise the assertion fails.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision " + revision + ".");
			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			return openCacheIndex(revision.getRevision(), false).getChangeSet();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to load changest for revision: " + revision, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// The message is built from this connection's timestamp, not from the revision being asked
		// about.
		return new Pair<>(CHANGE_SET_AUTHOR, getCommitMessage());
	}
}
