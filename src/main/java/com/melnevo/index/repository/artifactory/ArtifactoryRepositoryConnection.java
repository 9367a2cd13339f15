/*
 * Feeds Artifactory artifacts into a commit tree, treating each distinct revision found in the
 * artifact paths as one commit. expandCommitTreeNodes lists the matching artifacts and groups
 * their archive paths by revision. It records these in repositoryInfo.archiveIndex and adds a node
 * for each new revision, linked to its branch's latest node. getChangeSet and crawl later download
 * each archive of a revision on demand, storing the included zip entries under that revision. They
 * then compare the stored path maps. getContent does not download anything; it reads only what the
 * index already holds, so a revision must have been crawled or diffed first.
 */
package com.melnevo.index.repository.artifactory;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.artifactory.SimpleArtifactoryClient.ItemData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The connection to an artifactory repository. The connection only serves as a
 * wrapper for the {@link ArtifactoryRepositoryInfo} that is responsible for
 * doing the actual work.
 */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Shared with the connector that builds this connection; supplies the client, search patterns,
	 * timestamp interpretation and the archive index that holds all per-revision state.
	 */
	private final ArtifactoryRepositoryInfo repositoryInfo;
	/**
	 * Inclusive lower bound on artifact timestamps; it also caps which default-branch artifacts
	 * may serve as the initial-import baseline.
	 */
	private final long startTimestamp;
	private final long endTimestamp;

	/** Constructor. */
	protected ArtifactoryRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			ArtifactoryRepositoryInfo repositoryInfo) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport);
		this.repositoryInfo = repositoryInfo;
		// repositoryInfo is assigned before these calls because the convertRevisionToTimestamp
		// override in this class reads it.
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		this.endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// just return the timestamp here. Retrieving revisions between other
		// revisions is not supported.
		return Optional.of(repositoryInfo.getCachedTimestampInterpretation(revision, defaultBranchName));
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		// Exactly one slash separates base URI and repository name: a uri of "base" or "base/" and
		// name "libs" both give "base/libs".
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/")
				+ repositoryInfo.repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		List<ItemData> dataItems = repositoryInfo.createClient().findItems(repositoryInfo.repositoryName,
				repositoryInfo.getNameSearchPatterns(), repositoryInfo.getPathSearchPatterns(), 0);
		// An empty set means nothing was imported yet, which switches buildRevisionToPathMap into
		// initial-import mode.
		Set<CommitTreeRevision> existingRevisions = extractExistingRevisions(commitTree);
		SetMap<ArtifactoryRevision, String> revisionToPathMap = buildRevisionToPathMap(dataItems,
				existingRevisions.isEmpty());

		// Ascending timestamp order matters: determineParentRevisions links each new node to the
		// branch's latest node, so older revisions must be added first to form a chain.
		List<ArtifactoryRevision> sortedRevisions = CollectionUtils.sort(revisionToPathMap.getKeys(),
				Comparator.comparingLong(ArtifactoryRevision::getTimestamp));
		for (ArtifactoryRevision revision : sortedRevisions) {
			Set<String> archivePaths;
			boolean hadUpdate;
			try {
				archivePaths = revisionToPathMap.getCollection(revision);
				// hadUpdate reports whether the archive set stored for this revision changed;
				// storage failures are wrapped so callers see only RepositoryException.
				hadUpdate = repositoryInfo.archiveIndex.updateArchivesForRevision(revision, archivePaths);
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
			// A revision already in the tree is never re-added; if its archives changed, the
			// import is rolled back instead.
			if (existingRevisions.contains(revision)) {
				requestRollbackIfUpdateOccurred(hadUpdate, revision, archivePaths);
			} else {
				commitTree.addNode(revision, revision.getTimestamp(), determineParentRevisions(revision, commitTree));
			}
		}
		// Always true; failures surface only as exceptions.
		return true;
	}

	/**
	 * Asks for the revision's branch to be rolled back to one millisecond before it, so the
	 * revision itself is reprocessed: a revision at timestamp 1000 yields the entry branch -> 999.
	 */
	private static void requestRollbackIfUpdateOccurred(boolean hadUpdate, ArtifactoryRevision revision,
			Set<String> archivePaths) throws RepositoryNeedsRollbackException {
		if (hadUpdate) {
			throw new RepositoryNeedsRollbackException(
					"Artifacts for revision " + revision + " changed after processing:\n"
							+ StringUtils.concat(archivePaths, ", "),
					Collections.singletonMap(revision.getBranchName(), revision.getTimestamp() - 1));
		}
	}

	/**
	 * Returns the branch's latest contained revision as the single parent, or no parents when the
	 * branch has no node yet, so the first revision on a branch becomes a root.
	 */
	private static List<CommitTreeRevision> determineParentRevisions(ArtifactoryRevision revision,
			ICommitTree commitTree) {
		List<CommitTreeRevision> parentRevisions = Collections.emptyList();
		String parentRevision = commitTree.getLatestContainedRevisionByBranch().get(revision.getBranchName());
		if (parentRevision == null) {
			return parentRevisions;
		}
		return Collections.singletonList(new CommitTreeRevision(parentRevision, revision.getBranchName()));
	}

	/**
	 * returns a map of artifact revision to archive paths.
	 *
	 * @param isInitialImport
	 *            flag if this is the initial run.
	 */
	@VisibleForTesting
	SetMap<ArtifactoryRevision, String> buildRevisionToPathMap(List<ItemData> dataItems, boolean isInitialImport)
			throws RepositoryException {
		// An item is kept only if it passes the path-suffix filter and its branch can be
		// determined. The branch must also be included (or be the default), and a revision and
		// timestamp must be extractable for it.
		SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();

		Optional<Pair<ArtifactoryRevision, Set<String>>> revisionToImportOnDefaultBranch = Optional.empty();

		for (ItemData item : dataItems) {
			String fullPath = item.getFullPath();

			// With a path suffix configured, only items whose full path starts with it are
			// considered.
			if (repositoryInfo.hasPathSuffix() && !fullPath.startsWith(repositoryInfo.getPathSuffix())) {
				continue;
			}

			Optional<String> optionalBranchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
			if (!optionalBranchName.isPresent()) {
				continue;
			}

			String branchName = optionalBranchName.get();

			if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
				continue;
			}

			// An empty result means extraction failed and failures are configured to be ignored;
			// the item is then skipped.
			Optional<Pair<String, Long>> revisionAndTimestamp = determineRevisionAndTimestamp(fullPath, item,
					branchName);
			if (!revisionAndTimestamp.isPresent()) {
				continue;
			}
			String revision = revisionAndTimestamp.get().getFirst();
			long timestamp = revisionAndTimestamp.get().getSecond();

			// As Artifactory lists all files that are in the search pattern we have to
			// consider three scenarios in the initial import:
			// 1) The files are all on the default branch -> find the earliest revision and
			// only import that version for all interpretations.
			// 2) The files are on the default and different branches -> the behavior is the
			// same as in the first scenario
			// 3) There is a defined single file per branch. In this case we should import
			// all artifacts for all revisions

			if (isInitialImport) {
				// Tracks a baseline snapshot on the default branch: the latest revision with a
				// timestamp at or before the start bound.
				revisionToImportOnDefaultBranch = computeRevisionToImportOnDefaultBranch(revisionToImportOnDefaultBranch,
						item, branchName, revision, timestamp);
			}

			// Both bounds are inclusive, so an artifact exactly at the start or end timestamp is
			// kept.
			if (timestamp >= startTimestamp && timestamp <= endTimestamp) {
				pathsByRevision.add(new ArtifactoryRevision(revision, branchName, timestamp), fullPath);
			}
		}
		// The baseline is merged after the loop so that it is imported even though it may lie
		// before the start bound; addAll merges with any entry the range check already added for
		// that revision.
		revisionToImportOnDefaultBranch
				.ifPresent(pair -> pathsByRevision.addAll(pair.getFirst(), pair.getSecond()));
		return pathsByRevision;
	}

	private Optional<Pair<String, Long>> determineRevisionAndTimestamp(String fullPath, ItemData item,
			String branchName) throws RepositoryException {
		String revision = null;
		try {
			// A null result means no timestamp part could be taken from the path; the artifact's
			// creation time is used instead below.
			revision = repositoryInfo.determineTimestampPart(fullPath);
		} catch (RepositoryException e) {
			if (repositoryInfo.ignoreExtractionFailures) {
				LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting", e);
				return Optional.empty();
			}
			// This call always throws, so execution never continues past a failed extraction.
			// "<unknown>" marks that no revision string existed yet.
			rethrowExceptionWithAddedContextInformation(e, fullPath, "<unknown>");
		}
		long timestamp = item.getCreationTimestamp();
		if (revision != null) {
			try {
				// Interprets the extracted revision string for this branch; the item's creation
				// time is only kept when no revision was extracted.
				timestamp = repositoryInfo.getCachedTimestampInterpretation(revision, branchName);
			} catch (RepositoryException e) {
				if (repositoryInfo.ignoreExtractionFailures) {
					LOGGER.warn("Ignoring revision extraction failure due to configuration setting", e);
					return Optional.empty();
				}
				rethrowExceptionWithAddedContextInformation(e, fullPath, revision);
			}
		} else {
			// in case no pattern is defined we assume that each artifact has a different
			// revision -> use the timestamp for this
			revision = Long.toString(timestamp);
		}
		// Example without an extraction pattern: creation timestamp 12345 gives the pair ("12345",
		// 12345).
		return Optional.of(Pair.createPair(revision, timestamp));
	}

	/**
	 * Wraps the original exception as cause and adds a multi-line context: path, revision,
	 * extraction pattern and interpretation setting.
	 */
	private void rethrowExceptionWithAddedContextInformation(RepositoryException exceptionToRethrow, String fullPath,
			String revision) throws RepositoryException {
		StringJoiner contextMessage = new StringJoiner("\n");
		contextMessage.add("There was an error during timestamp interpretation. Context:");
		contextMessage.add("\t Interpreted path: " + fullPath);
		contextMessage.add("\t Interpreted revision: " + revision);
		contextMessage.add("\t Timestamp extraction pattern: " + repositoryInfo.timestampExtractionPattern);
		contextMessage.add("\t Timestamp interpretation: " + repositoryInfo.timestampInterpretation);
		throw new RepositoryException(contextMessage.toString(), exceptionToRethrow);
	}

	private Optional<Pair<ArtifactoryRevision, Set<String>>> computeRevisionToImportOnDefaultBranch(
			Optional<Pair<ArtifactoryRevision, Set<String>>> revisionToImportOnDefaultBranch, ItemData item,
			String branchName, String revision, long timestamp) {
		// Candidates must be on the default branch, no later than the start bound and strictly
		// before the end bound.
		if (branchName.equals(getDefaultBranchName()) && timestamp <= startTimestamp && timestamp < endTimestamp) {
			Optional<Pair<ArtifactoryRevision, Set<String>>> potentialRevisionToImportOnDefaultBranch = Optional.of(
					new Pair<>(new ArtifactoryRevision(revision, branchName, timestamp),
							CollectionUtils.asHashSet(item.getFullPath())));
			if (revisionToImportOnDefaultBranch.isEmpty()) {
				return potentialRevisionToImportOnDefaultBranch;
			} else {
				long oldTimestamp = revisionToImportOnDefaultBranch.get().getFirst().getTimestamp();
				// A later candidate replaces the current one. At start 100, default-branch items
				// at 50, 80 and 80 end as the revision at 80 holding both paths, and the item at
				// 50 is dropped.
				if (timestamp > oldTimestamp) {
					return potentialRevisionToImportOnDefaultBranch;
				} else if (timestamp == oldTimestamp) {
					// Same timestamp: the path joins the existing set, which keeps its first
					// revision string even if this item's differs.
					revisionToImportOnDefaultBranch.get().getSecond().add(item.getFullPath());
				}
			}
		}
		return revisionToImportOnDefaultBranch;
	}

	/** Extract the revisions that have been added to the {@link ICommitTree} already. */
	private static Set<CommitTreeRevision> extractExistingRevisions(ICommitTree commitTree) {
		return commitTree.getAllNodes().stream().map(ICommitTreeNode::getRevision).collect(Collectors.toSet());
	}

	/** {@inheritDoc} This just returns a plain summary of the file changes. */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {

			// Paths for a revision exist only after its archives are downloaded, so both sides are
			// ensured before reading.
			ensureRevisionInIndex(revision);
			Map<String, byte[]> currentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(revision);

			ensureRevisionInIndex(parentRevision);
			Map<String, byte[]> parentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(parentRevision);

			return buildChangeSet(revision, currentContent, parentContent);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Build the ChangeSet, reconstructed from the previous and current content. */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
			Map<String, byte[]> currentContent, Map<String, byte[]> parentContent) throws RepositoryException {
		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();
		// The commit time comes from interpreting the revision string for its branch, not from the
		// stored artifact timestamps.
		CommitDescriptor commit = new CommitDescriptor(branchName,
				repositoryInfo.getCachedTimestampInterpretation(revision, branchName));
		String message = "Artifactory import of " + revision;
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, commit, "Melnevo", message,
				codePatternSupport, 0);

		// Paths only in the current revision become ADD and paths only in the parent become
		// DELETE. Shared paths become EDIT only when their stored bytes differ. Example: current
		// {a, b}, parent {b, c}, with b unchanged, yields ADD a and DELETE c.
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}
		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}
		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}
		return repositoryChangeset;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			ensureRevisionInIndex(revision);
			// Downloads any missing archives first; the result is every stored path of the
			// revision.
			return repositoryInfo.archiveIndex.getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Make sure that the revision is present in our internal index. */
	private void ensureRevisionInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
		List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);
		for (String archive : archives) {
			ensureArchiveInIndex(archive, revision);
		}
	}

	/** Download the archive at the given path and update the content mappings. */
	private void ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// The processed flag is looked up by archive path alone, not by revision.
		if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
			return;
		}
		String prefix = repositoryInfo.determineFilePrefix(archive);
		repositoryInfo.createClient().forEachZipEntryInArchive(repositoryInfo.repositoryName, archive,
				(zipInputStream, zipEntry) -> processAndStoreZipEntry(revision, zipInputStream, zipEntry, prefix));

		// Marked only after every entry has been stored, so a download failing midway leaves the
		// archive unmarked and it is fetched again on the next call.
		repositoryInfo.archiveIndex.setArchiveProcessed(archive);
	}

	/** Read the given zip entry and update the archive index accordingly. */
	private void processAndStoreZipEntry(CommitTreeRevision revision, ZipInputStream zis, ZipEntry zipEntry,
			String prefix) throws IOException, StorageException {
		String entryPath = zipEntry.getName();
		// Inclusion is checked on the entry name inside the archive, before the archive prefix is
		// prepended; excluded entries are not read.
		if (!isIncluded(entryPath)) {
			return;
		}
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));
		// Reads the bytes of the current zip entry from the shared stream, and stores them under
		// the prefixed, cleaned path.
		byte[] content = FileSystemUtils.readStreamBinary(zis);
		repositoryInfo.archiveIndex.setContent(revision, path, content);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		try {
			// No download happens here; paths come only from archives processed by an earlier
			// crawl or getChangeSet.
			return repositoryInfo.archiveIndex.getContent(revision, paths);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		repositoryInfo.close();
	}

	/** {@inheritDoc} Returns a fixed author and a generic import message. */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// Same fixed author and message text that buildChangeSet puts into the change set.
		return new Pair<>("Melnevo", "Artifactory import of " + revision.getRevision());
	}

	/**
	 * We need a custom {@link CommitTreeRevision} here in order to keep track of the
	 * timestamp.
	 */
	@VisibleForTesting
	static class ArtifactoryRevision extends CommitTreeRevision {

		private static final long serialVersionUID = 1L;
		/**
		 * Artifact timestamp carried alongside the revision. It orders revisions in
		 * expandCommitTreeNodes, gives the node time when added, and sets the rollback target.
		 */
		private final long timestamp;

		public ArtifactoryRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			return super.toString() + ", " + timestamp;
		}
	}
}
