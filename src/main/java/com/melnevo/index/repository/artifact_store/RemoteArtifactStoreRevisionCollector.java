package com.melnevo.index.repository.artifact_store;

import java.io.PrintWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A helper class that is responsible for inspecting items in a artifact store and extracting {@link ArtifactStoreRevision}s out of them.
 */
@SuppressWarnings({"unchecked"})
class RemoteArtifactStoreRevisionCollector<T extends ArtifactStoreRepositoryInfoBase> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The delays between retries when unable to match paths */
	private static final List<Duration> UNMATCHED_PATH_RETRY_DELAYS = List.of(
			Duration.ofSeconds(10),
			Duration.ofSeconds(30),
			Duration.ofMinutes(2),
			Duration.ofMinutes(5),
			Duration.ofMinutes(10),
			Duration.ofMinutes(30),
			Duration.ofHours(1),
			Duration.ofHours(2)
	);

	/** A debug print writer that can be used to inspect the importer's decision making process. */
	private final PrintWriter debugWriter;

	private final T repositoryInfo;

	/** The resolver to use to assign timestamp information to content items.  */
	private final IArtifactStoreTimestampResolver timestampResolver;

	/** The items to inspect.  */
	private final List<SimpleArtifactStoreClientBase.ItemData> items;

	/** The default branch in case the remote system does not have the concept of branches. */
	private final String defaultBranchName;

	/** Predicate over branch names defining which are included. */
	private final Predicate<String> isBranchIncluded;

	// Keeps, per commit, the duplicate-filter names already accepted during this collection. It is
	// filled as items are visited newest first.
	private final SetMap<CommitDescriptor, String> knownSimpleNamesByCommit = new SetMap<>();

	// The result built by this collector. It is returned to the caller and also used to decide
	// whether a reschedule is needed.
	private final ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions = new ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions();

	private RemoteArtifactStoreRevisionCollector(PrintWriter debugWriter, T repositoryInfo,
			IArtifactStoreTimestampResolver timestampResolver, List<SimpleArtifactStoreClientBase.ItemData> items, String defaultBranchName,
			Predicate<String> isBranchIncluded) {
		this.debugWriter = debugWriter;
		this.repositoryInfo = repositoryInfo;
		this.timestampResolver = timestampResolver;
		this.items = items;
		this.defaultBranchName = defaultBranchName;
		this.isBranchIncluded = isBranchIncluded;
	}

	/**
	 * @param items List of items in remote archive store.
	 * @param defaultBranchName The default branch name to use if the archive store does not have a concept of branches
	 * @param isBranchIncluded Predicate for checking whether the branch name is included.
	 */
	public static <T extends ArtifactStoreRepositoryInfoBase> ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions collectRevisions(PrintWriter debugWriter,
			T repositoryInfo, IArtifactStoreTimestampResolver timestampResolver, List<SimpleArtifactStoreClientBase.ItemData> items,
			String defaultBranchName, Predicate<String> isBranchIncluded) throws RepositoryException, RescheduleRequestedException {
		// Each call uses a new instance, so the duplicate tracking and collected revisions never
		// carry over between runs.
		return new RemoteArtifactStoreRevisionCollector<T>(debugWriter, repositoryInfo, timestampResolver, items,
				defaultBranchName, isBranchIncluded).collect();
	}

	/** Collect the revisions. */
	private ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions collect()
			throws RepositoryException, RescheduleRequestedException {
		// Items are sorted newest creation timestamp first, so the duplicate filter keeps the
		// newest archive for each commit and name and drops older ones.
		List<SimpleArtifactStoreClientBase.ItemData> itemsNewestFirst = CollectionUtils.sort(items,
				Comparator.comparingLong(SimpleArtifactStoreClientBase.ItemData::getCreationTimestamp).reversed());

		List<String> unmatchedPaths = new ArrayList<>();
		// Iterate in descending creation order to detect duplicates
		for (SimpleArtifactStoreClientBase.ItemData item : itemsNewestFirst) {
			// Every item ends up in exactly one place: inserted as a revision, or listed as
			// unmatched. Items dropped as duplicates or by filters also count as unmatched.
			resolveRevision(item).ifPresentOrElse(
					revision -> insertRevision(item.getFullPath(), revision, item.getContentLength()),
					() -> unmatchedPaths.add(item.getFullPath()));
		}
		if (!unmatchedPaths.isEmpty()) {
			// The full item list is passed, not only the unmatched ones, because the reschedule
			// decision depends on whether there were any items at all.
			handleUnmatchedPaths(items, remoteRevisions, unmatchedPaths);
		}
		return remoteRevisions;
	}

	/** Resolve the revision for an {@link SimpleArtifactStoreClientBase.ItemData} and determine whether it is filtered */
	private Optional<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> resolveRevision(SimpleArtifactStoreClientBase.ItemData item)
			throws RepositoryException {
		String fullPath = item.getFullPath();

		if (!pathSuffixMatches(fullPath)) {
			return Optional.empty();
		}

		if (!foreignRepositoryIdentifierMatches(fullPath)) {
			return Optional.empty();
		}

		// A branch that cannot be determined or is excluded becomes null, and resolution still
		// goes ahead without a branch rather than dropping the item.
		Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = resolveTimestamp(fullPath, item,
				getBranchName(fullPath).orElse(null));
		if (revisionAndTimestamp.isEmpty()) {
			return Optional.empty();
		}
		CommitDescriptor commit = revisionAndTimestamp.get().getSecond();
		if (isDuplicateInRevision(fullPath, item, commit, knownSimpleNamesByCommit)) {
			return Optional.empty();
		}
		String revision = revisionAndTimestamp.get().getFirst();
		return Optional.of(new ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision(revision, commit));
	}

	private void insertRevision(String fullPath,
			ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision, long contentLength) {
		remoteRevisions.insertRevisionAndPath(artifactStoreRevision, fullPath, contentLength);
		// The same decision goes to both the log and the debug writer, so the debug writer holds a
		// complete trace of how each path was handled.
		LOGGER.debug("Full path '{}' was inserted as {}@{}/{}", fullPath, artifactStoreRevision.getTimestamp(),
				artifactStoreRevision.getBranchName(), artifactStoreRevision.getRevision());
		debugWriter.println(fullPath + " -> inserted as " + artifactStoreRevision.getTimestamp() + "@"
				+ artifactStoreRevision.getBranchName() + "/" + artifactStoreRevision.getRevision());
	}

	/**
	 * Called when some paths remain unmatched. If the underlying resolver may require a reschedule to
	 * work properly, items exist and no revision could be resolved at all, a reschedule exception will be thrown.
	 * This is to account for timing issues in freshly imported projects.
	 */
	private void handleUnmatchedPaths(List<SimpleArtifactStoreClientBase.ItemData> items,
			ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions, List<String> unmatchedPaths)
			throws RescheduleRequestedException {

		ArchiveIndexBase archiveIndex = repositoryInfo.getArchiveIndex();
		LOGGER.info("Unable to match paths: {}",
				() -> StringUtils.truncateWithThreeDots(String.join(", ", unmatchedPaths), 2000));
		try {
			// A reschedule is only asked for when the resolver may need one, there are items, and
			// not a single revision was resolved. One resolved revision means the resolver works
			// and the unmatched paths are left as they are.
			if (!timestampResolver.mayRequireReschedule() || items.isEmpty()
					|| !remoteRevisions.getRevisions().isEmpty()) {
				return;
			}
			// The count returned by the archive index sets the backoff. A count of 1 picks the
			// first delay, so a count of 0 would fail the lookup at index -1.
			int retryCount = archiveIndex.registerUnmatchedPaths(unmatchedPaths);
			// With eight delays, counts 1 to 8 request reschedules from 10 seconds up to 2 hours.
			// From count 9 on, only a warning is logged.
			if (retryCount <= UNMATCHED_PATH_RETRY_DELAYS.size()) {
				Instant earliestNextScheduleInstant = DateTimeUtils.now()
						.plus(UNMATCHED_PATH_RETRY_DELAYS.get(retryCount - 1));
				throw new RescheduleRequestedException(
						"Failed to resolve revisions. This may happen shortly after project import and should be resolved on the next run.",
						earliestNextScheduleInstant);
			} else {
				LOGGER.warn(
						"Exceeded maximum number of retry attempts to match paths. The change retriever will no longer be re-scheduled proactively to pick these up. If the information required to match the paths should appear at a later point (e.g., by integrating additional code repository revisions), then the paths will still be matched at that time (potentially resulting in a rollback).");
			}
		} catch (StorageException e) {
			LOGGER.warn("Failed to register unmatched paths", e);
		}
	}

	/** Determine whether the item is a duplicate and update {@code knownSimpleNamesByCommit}. */
	private boolean isDuplicateInRevision(String fullPath, SimpleArtifactStoreClientBase.ItemData item, CommitDescriptor commit,
			SetMap<CommitDescriptor, String> knownSimpleNamesByCommit) throws RepositoryException {
		// The add runs only when duplicate filtering is enabled. If the name was already present
		// for this commit, a newer item with the same name claimed the slot first because of the
		// newest-first order.
		if (repositoryInfo.isFilterDuplicateArchivesPerRevision() && !knownSimpleNamesByCommit
				.add(commit, determineNameForDuplicationFiltering(item))) {
			// already have a newer version in the revision
			LOGGER.debug("Full path '{}' was discarded due to newer archive for {}/{}", fullPath, commit,
					determineNameForDuplicationFiltering(item));
			debugWriter.println(fullPath + " -> discarded due to newer archive for " + commit + "/"
					+ determineNameForDuplicationFiltering(item));
			return true;
		}
		return false;
	}

	/**
	 * Calls the timestamp resolver for the given item and logs if no revision and timestamp could be
	 * determined.
	 */
	private Optional<Pair<String, CommitDescriptor>> resolveTimestamp(String fullPath,
			SimpleArtifactStoreClientBase.ItemData item, @Nullable String branchName) throws RepositoryException {

		Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver.resolveRevisionAndTimestamp(item,
				branchName);

		if (revisionAndTimestamp.isEmpty()) {
			LOGGER.debug("Full path '{}' -> failed to extract revision and timestamp using resolver '{}'.", fullPath,
					timestampResolver.getClass().getSimpleName());
			debugWriter.println(fullPath + " -> failed to extract revision and timestamp");
		}
		return revisionAndTimestamp;
	}

	/**
	 * Determines whether the foreign repository identifier in the full path matches the one to which the archive
	 * index entry refers. If the path has no such identifier, the method returns true to indicate a match.
	 */
	private boolean foreignRepositoryIdentifierMatches(String fullPath) throws RepositoryException {
		
		Optional<String> repository = repositoryInfo.determineRepository(fullPath);
		// A path without a repository identifier is accepted. Only an identifier that is present
		// and different rejects the item.
		if (!repository.isEmpty() && !repository.get().equals(repositoryInfo.getForeignRepositoryIdentifier())) {
			LOGGER.debug(
					"Full path '{}' -> repository identifier {} did not match repository identifier for revision interpretation {}.",
					fullPath, repository.get(), repositoryInfo.getForeignRepositoryIdentifier());
			debugWriter.println(fullPath + " -> repository identifier did not match, hence ignored");
			return false;
		}
		return true;
	}

	/** @return true if the item's full path matches the configured path suffix, if any. */
	private boolean pathSuffixMatches(String fullPath) {
		// Without a configured suffix every path passes. With one, the match is a plain endsWith
		// on the full path.
		if (repositoryInfo.hasPathSuffix() && !fullPath.endsWith(repositoryInfo.getPathSuffix())) {
			LOGGER.debug("Full path '{}' did not match configured path suffix {}, hence ignored", fullPath,
					repositoryInfo.getPathSuffix());
			debugWriter.println(fullPath + " -> path suffix did not match, hence ignored");
			return false;
		}
		return true;
	}

	/** Determines a name for the item that is used in the duplication filtering. */
	private String determineNameForDuplicationFiltering(SimpleArtifactStoreClientBase.ItemData item)
			throws RepositoryException {
		// The key is the file prefix plus the item name. Items without a prefix share the "#NONE#"
		// placeholder, so items named alike across such paths count as duplicates of each other.
		return repositoryInfo.determineFilePrefix(item.getFullPath()).orElse("#NONE#") + ":" + item.name;
	}

	/** Determines and validates the branch name for a given full path. */
	private Optional<String> getBranchName(String fullPath) throws RepositoryException {
		String branchName;
		try {
			branchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
		} catch (ExtractionFailedException e) {
			// An extraction failure is not fatal here. It is logged at debug level and treated as
			// having no branch.
			LOGGER.atDebug().withThrowable(e).log("Failed to determine branch for {}. Continuing without branch.", fullPath);
			return Optional.empty();
		}
		// An excluded branch is also reported as empty, so the caller cannot tell it apart from a
		// failed extraction.
		if (!isBranchIncluded.test(branchName)) {
			LOGGER.debug("Failed to determine branch for {}: Branch name {} is not included.", fullPath, branchName);
			return Optional.empty();
		}
		return Optional.of(branchName);
	}

}
