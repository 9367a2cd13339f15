package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Repository connection for multi file systems (Directory with multiple versions
 * of the code, with one child directory for each version).
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** Map from branch names to list of commits on this branch. */
	private final ListMap<String, MultiVersionFileSystemCommit> commits = new ListMap<>();

	/** The base directory in a normalized notation. */
	private final String normalizedBaseDirectoryPath;

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			File baseDirectory, IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport)
					throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport);

		try {
			// The canonical path with normalized separators is the prefix for every later path
			// lookup and is also the location description.
			normalizedBaseDirectoryPath = FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
		} catch (IOException e) {
			throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
		}

		// read the list of revisions
		for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(baseDirectory)) {
			// Any directory name that does not match the pattern makes the whole connection fail,
			// not just skip that directory.
			MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(directoryName, defaultBranchName);
			commits.add(commit.getBranchName(), commit);
		}

		// sort each branch
		for (String branchName : commits.getKeys()) {
			// Each branch is kept sorted by timestamp, because getPredecessorCommit takes the
			// element at index - 1 as the previous commit.
			Collections.sort(commits.getCollection(branchName));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocationDescription() {
		return normalizedBaseDirectoryPath;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In this case, we take into account all directories inside the repository as
	 * the revisions. They are parsed and translated into a
	 * {@link ICommitTreeNode} with the correct revision parsed.
	 */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
		// Holds the "branch:timestamp" names already in the tree, so rerunning the expansion adds
		// only new directories.
		Set<String> knownRevisions = new HashSet<>(
				CollectionUtils.map(allNodes, node -> node.getRevision().getRevision()));

		// always process commits in order of their timestamp
		Comparator<MultiVersionFileSystemCommit> timeStampComparator = Comparator
				.comparingLong(MultiVersionFileSystemCommit::getTimestamp);

		// All branches are merged and sorted by time, so a parent on another branch is added
		// before any child that refers to it.
		for (MultiVersionFileSystemCommit commit : CollectionUtils.sort(commits.getValues(), timeStampComparator)) {
			if (!isBranchNameIncludedOrDefaultBranch(commit.getBranchName())) {
				continue;
			}

			String revision = commit.toCommitName();
			if (knownRevisions.contains(revision)) {
				// This revision is already part of the commit tree.
				continue;
			}

			// Parents may name revisions on excluded branches; getParentRevisions filters those
			// out.
			commitTree.addNode(new CommitTreeRevision(revision, commit.getBranchName()), commit.getTimestamp(),
					getParentRevisions(commit));
		}
		return true;
	}

	/**
	 * Returns the parent revisions of the specified commit. Without additional
	 * parent commits, this is the predecessor commit (if it exists); otherwise
	 * these are the additional parent commits on included branches.
	 */
	private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit commit) throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		PairList<String, Long> additionalCommits = commit.getAdditionalParentCommits();

		// When explicit parents exist they replace the implicit predecessor on the same branch,
		// even for later commits on that branch.
		if (additionalCommits.isEmpty()) {
			MultiVersionFileSystemCommit parentCommit = getPredecessorCommit(commit);
			if (parentCommit != null) {
				parentRevisions.add(new CommitTreeRevision(parentCommit.toCommitName(), parentCommit.getBranchName()));
			}
		} else {
			for (int i = 0; i < additionalCommits.size(); i++) {
				String branchName = additionalCommits.getFirst(i);
				// A parent on an excluded branch is dropped, so a merge may end up with fewer
				// parents, or with none.
				if (isBranchNameIncludedOrDefaultBranch(branchName)) {
					String parentRevision = branchName + ":" + additionalCommits.getSecond(i);
					parentRevisions.add(new CommitTreeRevision(parentRevision, branchName));
				}
			}
		}
		return parentRevisions;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The changeset of this revision is retrieved by comparing this revision to its
	 * predecessor.
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		// The parentRevision argument is ignored; the diff is always made against
		// getPredecessorCommit.
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				commit.getDirectoryName());

		return createChangeset(commit, revisionPath);
	}

	/**
	 * Returns the stored commit instance for the given revision name or throws a
	 * {@link RepositoryException} if no such commit exist.
	 */
	private MultiVersionFileSystemCommit getStoredCommit(String revision) throws RepositoryException {
		// The revision name is parsed as a directory name. "dev:50" matches because ':' is
		// accepted as the separator, and equality then finds the stored instance with the real
		// directory name.
		MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision, defaultBranchName);
		List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(commit.getBranchName());
		int index = branchCommits.indexOf(commit);
		if (index < 0) {
			throw new RepositoryException("Could not resolve directory for revision " + revision);
		}
		return branchCommits.get(index);
	}

	/**
	 * Creates the changeset for the given revision compared to the previous one.
	 */
	private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
			throws RepositoryException {
		// The changeset has a generic author and message, and 0L is passed as the last argument.
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.toCommitName(),
				revision.toCommitDescriptor(), "Melnevo", "File system import/update " + revision.toCommitName(),
				codePatternSupport, 0L);

		List<String> filesToInclude = getFilesToInclude(revisionPath);

		appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);
		return repositoryChangeset;
	}

	/**
	 * Runs the ANT pattern evaluation on the given revision directory.
	 */
	private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
		String[] includePatterns = CollectionUtils.toArray(codePatternSupport.getIncludePatterns(), String.class);
		String[] excludePatterns = CollectionUtils.toArray(codePatternSupport.getExcludePatterns(), String.class);

		try {
			// The scan result is normalized so that paths from two revisions compare equal in the
			// set operations of addChangeTypes.
			String[] files = AntPatternDirectoryScanner.scan(revisionPath, true, includePatterns, excludePatterns);
			return CollectionUtils.map(Arrays.asList(files), FileSystemUtils::normalizeSeparators);
		} catch (IOException e) {
			throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
		}
	}

	/**
	 * Appends all changes since the last revision (added, deleted and edited
	 * files) to the provided repository changeset.
	 */
	private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision, List<String> filesToInclude,
			RepositoryChangeSet repositoryChangeset) throws RepositoryException {

		MultiVersionFileSystemCommit previousRevision = getPredecessorCommit(revision);
		// A commit with no predecessor is compared against an empty file list, so all its
		// files are reported as added.
		List<String> previousRevisionFilesToInclude = new ArrayList<>();
		if (previousRevision != null) {
			previousRevisionFilesToInclude = getFilesToInclude(FileSystemUtils
					.concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));
		}

		addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude,
				previousRevision);
	}

	/**
	 * Returns the predecessor commit which is:
	 * <ul>
	 * <li>the previous commit on the same branch (if there is any previous
	 * commit)</li>
	 * <li>the first parent commit (if there is one, i.e., this is the first commit
	 * on a merge branch)</li>
	 * <li>null otherwise</li>
	 * </ul>
	 */
	private MultiVersionFileSystemCommit getPredecessorCommit(MultiVersionFileSystemCommit revision) throws RepositoryException {
		List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(revision.getBranchName());
		int index = branchCommits.indexOf(revision);
		if (index > 0) {
			return branchCommits.get(index - 1);
		} else if (!revision.getAdditionalParentCommits().isEmpty()) {
			// Only the first additional parent is used as the diff base for the first commit on a
			// branch.
			return getStoredCommit(
					revision.getAdditionalParentCommits().getFirst(0) + ":" + revision.getAdditionalParentCommits().getSecond(0));
		} else {
			return null;
		}
	}

	/**
	 * Adds the {@link ERepositoryChangeType} regarding file changes. Files which
	 * appear in both sets are tested for actual changes.
	 */
	private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
			MultiVersionFileSystemCommit revision, List<String> previousRevisionFilesToInclude,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		// Added and deleted files are found by name alone; only files present in both revisions
		// are read and compared.
		for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
			repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
		}

		for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
			repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
		}

		// we need to check if files which occur in both revisions have actually
		// changed, since
		// we do not have other information
		for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
			if (hasChanged(commonFile, revision, previousRevision)) {
				repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
			}
		}
	}

	/**
	 * Utility method to check if the contents of a file has changed between
	 * revisions (doing a byte-wise comparison).
	 */
	private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
			MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		File file = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, revision.getDirectoryName(),
				potentiallyEditedFile));
		File previousRevisionFile = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				previousRevision.getDirectoryName(), potentiallyEditedFile));
		// Both files are read fully into memory for the comparison, so the cost grows with file
		// size for every common file.
		return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
	}

	/**
	 * Returns the byte content of the given file.
	 *
	 * @throws RepositoryException
	 *             if the file could not be read.
	 */
	private static byte[] getFileContents(File file) throws RepositoryException {
		try {
			return FileSystemUtils.readFileBinary(file);
		} catch (IOException e) {
			throw new RepositoryException(
					"The file " + file.getAbsolutePath() + "could not be read from the filesystem.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return new HashSet<>(getFilesToInclude(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName())));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * As we cannot retrieve any real author and commit information, we will return
	 * a generic "Melnevo" user and a generic message.
	 */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		return new Pair<>("Melnevo", "File system import/update " + commit.toCommitName());
	}

}
