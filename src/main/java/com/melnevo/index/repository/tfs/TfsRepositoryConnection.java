package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.MergeSource;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.DateVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IChangesetsRestClient;
import com.melnevo.core.tfs.TfsConnection;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection to a TFS repository.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	/** The prefix used to format associated work item IDs like in TFS. */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	/**
	 * Maximum number of revisions by which the crawled revision range is extended
	 * in one expansion step.
	 */
	private static final int REVISION_CHUNK_SIZE = 1000;

	/**
	 * Placeholder return value if no origin information can be found for a file.
	 */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(null, null);

	/** TFS connection. */
	private TfsConnection tfsConnection;

	/** Version control client. */
	private final VersionControlClient versionControlClient;

	/**
	 * TFS base path, i.e. everything before the branch part (if branching used).
	 * Always ends with slash.
	 */
	private final String basePath;

	/** Optional path suffix (without trailing slash). */
	private final String branchPathSuffix;

	/** List of paths that contain folders named after branches. */
	private final List<String> branchLookupPaths;

	/**
	 * The start revision for this connection, might be <code>null</code> if no start
	 * revision was configured.
	 */
	private Integer startRevision;

	/**
	 * The end revision for this connection, might be <code>null</code> if no end
	 * revision was configured.
	 */
	private Integer endRevision;

	/** Fixes casing issues in repository paths. */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/** Provides access to persistent information about this repository. */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	private final ILogger logger;

	/**
	 * Cache to manage changeset to UTC time stamps
	 */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	private final IChangesetsRestClient changesetsRestClient;

	/** The TFS server address. */
	private final URI serverAddress;

	/** Creates a new connection. */
	public TfsRepositoryConnection(String connectionIdentifier, String defaultBranchName, URI serverAddress,
								   String basePath,
								   String branchPathSuffix, List<String> branchLookupPaths,
								   UsernamePasswordCredentials credentials,
								   IncludeExcludeAntPatternSupport codePatternSupport,
								   String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
								   IncludeExcludeRegexSupport branchPatternSupport,
								   UniformPathCasingIndex uniformPathCasingIndex,
								   TfsRepositoryInfoIndex repositoryInfoIndex, ILogger logger)
			throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled,
				branchPatternSupport);
		this.branchPathSuffix = branchPathSuffix;
		this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.logger = logger;

		this.serverAddress = serverAddress;

		try {
			tfsConnection = new TfsConnection(serverAddress, credentials);
			versionControlClient = tfsConnection.getVersionControlClient();
			changesetsRestClient = tfsConnection.createChangesetsRestClient();

			// Every path helper concatenates basePath with a branch name or relative path, so the
			// trailing slash must be present before basePath is stored.
			if (!basePath.endsWith("/")) {
				basePath += "/";
			}
			this.basePath = basePath;

		} catch (Exception e) {
			// Close any partly built connection before rethrowing, so a failure after the TFS
			// connection opened does not leak it.
			TfsConnection.closeSafely(tfsConnection);
			throw new RepositoryException(e);
		}

		// Both revisions are resolved only after basePath and the client are set, because date
		// resolution queries history below basePath.
		startRevision = determineStartRevision();
		endRevision = determineEndRevision();
	}

	/**
	 * Initializes and returns the start revision. This takes the configured start date and start revision into
	 * account.
	 */
	private Integer determineStartRevision() throws RepositoryException {
		return initRevision(basePath, startDateOrRevision,
				startDate -> getFirstRevision(startDate, false), repositoryInfoIndex::getStartRevision,
				repositoryInfoIndex::setStartRevision);
	}

	/**
	 * Initializes and returns the end revision. This takes the configured end date and end revision into
	 * account.
	 */
	private Integer determineEndRevision() throws RepositoryException {
		return initRevision(basePath, endDateOrRevision,
				endDate -> getFirstRevision(endDate, true), repositoryInfoIndex::getEndRevision,
				repositoryInfoIndex::setEndRevision);
	}

	/**
	 * Helper method to initialize the start and end revision based on the given parameters.
	 */
	private static Integer initRevision(String basePath, String dateOrRevision,
										Function<DateVersionSpec, Integer> changeSetIdRetriever,
										CollectionUtils.SupplierWithException<OptionalInt, StorageException> cacheReadFunction,
										CollectionUtils.ConsumerWithException<Integer, StorageException> cacheWriteFunction)
			throws RepositoryException {
		try {
			// A revision stored on an earlier run wins over the configured value, so the resolved
			// range stays fixed across restarts even if the date would now resolve to another
			// changeset.
			OptionalInt cachedRevision = cacheReadFunction.get();
			// Cached revisions always supersede configuration
			if (cachedRevision.isPresent()) {
				return cachedRevision.getAsInt();
			}

			if (StringUtils.isEmpty(dateOrRevision)) {
				return null;
			}

			// Anything that does not parse as a date must be a plain changeset number; a malformed
			// value fails here with a NumberFormatException, which is not turned into a
			// RepositoryException.
			Optional<Calendar> calendar = ConnectorUtils.parseDate(dateOrRevision).map(GregorianCalendar::from);
			if (calendar.isEmpty()) {
				int parsedRevision = Integer.parseInt(dateOrRevision);
				cacheWriteFunction.accept(parsedRevision);
				return parsedRevision;
			}
			// Resolve date to a nearby available revision
			Optional<Integer> result = calendar.map(date -> changeSetIdRetriever.apply(new DateVersionSpec(date)));
			if (result.isEmpty()) {
				throw new RepositoryException("No revisions found in " + basePath);
			}
			// The resolved revision is persisted so later runs skip the history query and use the
			// same number.
			cacheWriteFunction.accept(result.get());
			return result.get();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the first version after (default) or earlier (older=true) than the given date, falling back to the
	 * other direction, or null.
	 */
	private Integer getFirstRevision(DateVersionSpec version, boolean older) {
		Integer revision;
		if (older) {
			revision = getFirstRevisionBefore(version);
		} else {
			revision = getFirstRevisionAfter(version);
		}

		// If nothing exists in the preferred direction, for example a start date after the latest
		// changeset, the nearest changeset on the other side is used instead.
		if (revision != null) {
			return revision;
		} else {
			if (older) {
				return getFirstRevisionAfter(version);
			} else {
				return getFirstRevisionBefore(version);
			}
		}
	}

	/** Returns the first revision after (including) the given date version or null. */
	private Integer getFirstRevisionAfter(DateVersionSpec version) {
		return queryHistory(version, null, true);
	}

	/** Returns the first revision older than (including) the given date version or null. */
	private Integer getFirstRevisionBefore(DateVersionSpec version) {
		return queryHistory(null, version, false);
	}

	/** Returns the first revision within the given date range in the given order (or null). */
	private Integer queryHistory(DateVersionSpec from, DateVersionSpec to, boolean ascending) {
		// At most one changeset is requested; the sort order decides whether it is the earliest or
		// the latest in the range.
		Changeset[] changeSets = versionControlClient.queryHistory(basePath, LatestVersionSpec.INSTANCE, 0,
				RecursionType.FULL, null, from, to, 1, false, false, false, ascending);
		// A null or empty result means no changeset under basePath falls within the range.
		if (changeSets != null && changeSets.length > 0) {
			return changeSets[0].getChangesetID();
		}
		return null;
	}

	@Override
	public String getLocationDescription() {
		try {
			return versionControlClient.getConnection().getBaseURI().toString() + "/" + basePath;
		} catch (Exception e) {
			logger.error(e);
			return "TFS Repository. Base Path: " + basePath;
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			Changeset changeset = getChangeSet(revision);

			return createChangeSet(revision, changeset, parentRevision);

		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/** Fetches the {@link Changeset} for the given {@link CommitTreeRevision}. */
	private Changeset getChangeSet(CommitTreeRevision revision) {
		return versionControlClient.getChangeset(Integer.valueOf(revision.getRevision()), false, false, null, null);
	}

	/** Creates a {@link RepositoryChangeSet} for the given {@link Changeset}. */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, Changeset changeSet, CommitTreeRevision parentRevision) throws RepositoryException, StorageException {
		RepositoryChangeSet result = createRepositoryChangeSet(revision, changeSet);

		Change[] changes = versionControlClient.getChangesForChangeset(changeSet.getChangesetID(),
				/* file info only */ false, Integer.MAX_VALUE, /* latest version spec */ null, /* new paths */ null,
				true);

		// A changeset with no file items under this branch's base path yields null rather than an
		// empty change set.
		ItemSpec[] itemSpecs = TfsRepositoryUtils.extractItemSpecsFromChanges(changes, this.getBasePath(revision.getBranchName()));
		if (itemSpecs.length == 0) {
			return null;
		}

		String oldBranch = revision.getBranchName();
		// Without an explicit parent, the previous changeset number on the same branch is
		// compared; for changeset 120 that is 119.
		Integer oldRevision = Integer.valueOf(revision.getRevision()) - 1;
		if (parentRevision != null) {
			oldBranch = parentRevision.getBranchName();
			oldRevision = Integer.valueOf(parentRevision.getRevision());
		}


		// Items from different branches have different server prefixes, so the path sets could not
		// be compared meaningfully; only the metadata is returned.
		if (!revision.getBranchName().equals(oldBranch)) {
			// cannot compare old and new if source and destination branches do not match
			return result;
		}


		// The file sets before and after are fetched only for the touched items, so add, edit and
		// delete can be told apart by presence.
		Set<String> oldItems = convertItemsToPaths(versionControlClient.getItems(itemSpecs,
				new ChangesetVersionSpec(oldRevision), DeletedState.NON_DELETED, ItemType.FILE), oldBranch);
		Set<String> newItems = convertItemsToPaths(versionControlClient.getItems(itemSpecs,
				new ChangesetVersionSpec(Integer.valueOf(revision.getRevision())), DeletedState.NON_DELETED,
				ItemType.FILE), revision.getBranchName());

		insertChangesIntoChangeSet(changes, result, oldItems, newItems, revision.getBranchName());
		return result;
	}

	/** Creates the core changeset metadata. */
	private RepositoryChangeSet createRepositoryChangeSet(CommitTreeRevision revision, Changeset changeSet) {
		String message = getChangeSetMessage(changeSet);

		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				changeSet.getDate().getTimeInMillis());
		return new RepositoryChangeSet(revision.getRevision(), commit, changeSet.getOwner(), message,
				codePatternSupport, obtainTimestampForRevision(startRevision));
	}

	private String getChangeSetMessage(Changeset changeSet) {
		String message = changeSet.getComment();
		try {
			// Work item lookup is a separate REST call; if it fails the plain comment is still
			// returned.
			IChangesetsRestClient.AssociatedWorkItems queryResult =
					RestClientUtils.execute(changesetsRestClient.getAssociatedWorkItems(changeSet.getChangesetID()));
			List<IChangesetsRestClient.AssociatedWorkItem> associatedWorkItems = queryResult.getAssociatedWorkItems();
			if (CollectionUtils.isNullOrEmpty(associatedWorkItems)) {
				return message;
			}

			List<String> prefixedWorkItems =
					CollectionUtils.map(associatedWorkItems, workItem -> WORK_ITEM_REFERENCE_PREFIX + workItem);
			return message
					+ " (" + StringUtils.concat(prefixedWorkItems, ", ") + ")";
		} catch (IOException e) {
			logger.error("Failed to fetch associated work items for change set " + changeSet.getChangesetID(), e);
			return message;
		}
	}

	/** Inserts a set of changes into the supplied {@link RepositoryChangeSet} object. */
	private void insertChangesIntoChangeSet(Change[] changes, RepositoryChangeSet result,
			Set<String> oldItems, Set<String> newItems, String branchName) throws RepositoryException, StorageException {
		// TFS paths are case insensitive, so presence checks ignore case while the original sets
		// keep their spelling.
		CaseInsensitiveStringSet oldItemsCI = new CaseInsensitiveStringSet(oldItems);
		CaseInsensitiveStringSet newItemsCI = new CaseInsensitiveStringSet(newItems);

		Set<String> branches = listBranches();

		for (Change change : changes) {
			String serverItemPath = change.getItem().getServerItem();
			// Folders and items outside this branch's base path are skipped.
			if (change.getItem().getItemType() != ItemType.FILE || !startsWithBasePath(serverItemPath, branchName)) {
				continue;
			}

			String path = stripBasePath(serverItemPath, branchName);

			ERepositoryChangeType changeType = TfsRepositoryUtils.determineChangeType(path, oldItemsCI, newItemsCI);
			// A null change type means the item's presence did not change in a way that counts as
			// a change, so nothing is recorded.
			if (changeType == null) {
				continue;
			}

			Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(change, changeType, branches);

			// The casing index maps the path to the spelling already known, so one file is not
			// recorded twice under different casing.
			String casedPath = uniformPathCasingIndex.getCasedPath(path, changeType);
			result.addChange(casedPath, changeType, originInfo.getFirst(), originInfo.getSecond());

			// Only newly added paths are registered, so later lookups reuse the casing first seen.
			if (changeType == ERepositoryChangeType.ADD) {
				this.uniformPathCasingIndex.addPath(casedPath);
			}
		}

		// Files that vanished without their own change entry, for example through a folder delete,
		// are added as deletes here.
		checkForDeletes(result, oldItems, newItemsCI);
	}

	/**
	 * Adds a delete change for every old item that is no longer present in the new items and has not
	 * been recorded as a change yet.
	 */
	private void checkForDeletes(RepositoryChangeSet result, Set<String> oldItems,
			CaseInsensitiveStringSet newItemsCI) throws RepositoryException {
		for (String oldItem : oldItems) {
			if (!newItemsCI.contains(oldItem)) {
				String casedPath = uniformPathCasingIndex.getCasedPath(oldItem, null);

				// A path already recorded, for example as a rename, is not overwritten with a
				// delete.
				if (result.getChangeInfo(casedPath) == null) {
					result.addChange(casedPath, ERepositoryChangeType.DELETE);
				}
			}
		}
	}

	/** Checks if the given path starts with the base path and with the branch name (ignoring case). */
	private boolean startsWithBasePath(String path, String branchName) {
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	/** Removes the base path of the given branch (including a possible suffix), ignoring case. */
	private String stripBasePath(String path, String branchName) {
		return StringUtils.stripPrefixIgnoreCase(path, getBasePath(branchName));
	}

	/** Obtains the origin info for the given change and change type. */
	private Pair<String, CommitDescriptor> obtainOriginInfo(Change change, ERepositoryChangeType changeType,
			Set<String> branches) throws RepositoryException {
		MergeSource[] mergeSources = change.getMergeSources();
		// Origin information is only reported for adds that came from a merge or branch; the first
		// usable source wins.
		if (changeType == ERepositoryChangeType.ADD && mergeSources != null) {
			for (MergeSource mergeSource : mergeSources) {
				Pair<String, CommitDescriptor> origin = getOriginInfoFromMergeSource(mergeSource, branches);
				if (origin != null) {
					return origin;
				}
			}

			// all merge source options discarded
			return EMPTY_ORIGIN_INFO;
		} else {
			// not an add with merge sources
			return EMPTY_ORIGIN_INFO;
		}
	}

	/** Takes {@link MergeSource} as base for {@link #obtainOriginInfo(Change, ERepositoryChangeType, Set)} */
	private Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(
			MergeSource mergeSource, Set<String> branches) throws RepositoryException {
		// The branch is found by matching prefixes against the known branch names, because branch
		// names may contain slashes.
		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);
		if (mergeSourceBranchName == null) {
			return null;
		}
		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			return null;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		if (!isIncluded(originPath)) {
			return null;
		}

		// The source must still exist as a file at its source version; lookup errors count as not
		// a file.
		if (!isFile(mergeSource.getServerItem(), mergeSource.getVersionFrom())) {
			return null;
		}

		originPath = uniformPathCasingIndex.getCasedPath(originPath, null);

		return new Pair<>(originPath,
				new CommitDescriptor(mergeSourceBranchName,
						obtainTimestampForRevision(mergeSource.getVersionFrom()))
		);
	}

	/** Determines whether an item is a file or not. */
	private boolean isFile(String itemPath, Integer revision) {
		try {
			Item item = versionControlClient.getItem(itemPath, new ChangesetVersionSpec(revision),
					DeletedState.NON_DELETED);
			return (item != null) && (item.getItemType() == ItemType.FILE);
		} catch (Exception e) {
			logger.warn("Error checking type of item with path " + itemPath + ": " + e, e);
			return false;
		}
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		String branchName = revision.getBranchName();
		try {
			Item[] items = versionControlClient.getItems(this.getBasePath(branchName),
					new ChangesetVersionSpec(Integer.valueOf(revision.getRevision())),
					RecursionType.FULL, DeletedState.NON_DELETED, ItemType.FILE, false
			).getItems();

			Set<String> paths = new HashSet<>();
			for (String path : convertItemsToPaths(items, branchName)) {
				// ADD lets the casing index adopt this spelling for paths it has not seen yet.
				path = this.uniformPathCasingIndex.getCasedPath(path, ERepositoryChangeType.ADD);
				paths.add(path);
				this.uniformPathCasingIndex.addPath(path);
			}

			return paths;

		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Takes a set of {@link ItemSet}s and converts them into a {@link Set} of paths.
	 */
	private Set<String> convertItemsToPaths(ItemSet[] itemSets, String branchName) {
		Set<String> result = new HashSet<>();
		for (ItemSet itemSet : itemSets) {
			result.addAll(convertItemsToPaths(itemSet.getItems(), branchName));
		}
		return result;
	}

	/** Takes an array of {@link Item}s and converts them into a {@link Set} of paths. */
	private Set<String> convertItemsToPaths(Item[] items, String branchName) {
		// Insertion order keeps the server's item order for callers that iterate the result.
		Set<String> result = new LinkedHashSet<>();
		for (Item item : items) {
			if (startsWithBasePath(item.getServerItem(), branchName)) {
				String path = stripBasePath(item.getServerItem(), branchName);
				if (isIncluded(path)) {
					result.add(path);
				}
			}
		}
		return result;
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		List<String> fullItemPaths = CollectionUtils.map(paths,
				path -> getFullItemPath(path, revision.getBranchName()));
		return TfsRepositoryUtils.getItemContents(versionControlClient, revision.getRevision(), fullItemPaths);
	}

	/** Converts a (relative) item path into the full path with the base path. */
	private String getFullItemPath(String path, String branchName) {
		return this.getBasePath(branchName) + path;
	}

	/**
	 * Returns the base path.
	 */
	private String getBasePath(String branchName) {
		String result = getBasePathWithoutSuffix(branchName);
		// With suffix "src" and branch "main", the base "$/P/" gives "$/P/main/src/".
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			result += branchPathSuffix + "/";
		}
		return result;
	}

	/**
	 * Returns the base path without the possibly configured suffix.
	 */
	private String getBasePathWithoutSuffix(String branchName) {
		if (branchingEnabled) {
			return basePath + branchName + "/";
		}
		return basePath;
	}

	/** Obtains the timestamp for a given revision. */
	private long obtainTimestampForRevision(Integer revision) {
		// -1 stands for no revision; valid results come from the server and are cached per
		// changeset to avoid repeated calls.
		if (revision == null) {
			return -1;
		} else {
			if (revisionToTimestampCache.containsKey(revision)) {
				return revisionToTimestampCache.get(revision);
			} else {
				long timestamp = versionControlClient.getChangeset(revision, false, false, null, null).getDate()
						.getTimeInMillis();
				revisionToTimestampCache.put(revision, timestamp);
				return timestamp;
			}
		}
	}

	/** Closes the connection. */
	@Override
	public void close() {
		TfsConnection.closeSafely(tfsConnection);
	}

	/** Returns the branches to crawl, including deleted ones. */
	/* package */
	Set<String> listBranches() {
		// Without branching, only the default branch exists, even if it is not listed on the
		// server.
		if (!branchingEnabled) {
			return Collections.singleton(defaultBranchName);
		}
		return getBranches(true);
	}

	/**
	 * Returns the branch name for a {@link MergeSource} given all the "live"
	 * branches. The branch name is included in the server-item. Because the branch
	 * name can itself contain slashes, we cannot simply split the path at some
	 * separators. Instead, we have to perform matching with a list of know branch names.
	 */
	private String getBranchForMergeSource(Set<String> allBranches, MergeSource mergeSource) {
		for (String branch : allBranches) {
			if (startsWithBasePath(mergeSource.getServerItem(), branch)) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Returns a set of all branch names. If branching is not enabled, an empty set
	 * is returned. If branching is enabled, the list of branches is requested from
	 * the TFS.
	 */
	private UnmodifiableSet<String> getBranches(boolean includeDeleted) {
		if (!branchingEnabled) {
			return CollectionUtils.asUnmodifiable(Collections.emptySet());
		}

		// An empty lookup list is passed as an empty list rather than null.
		List<String> paths = CollectionUtils.emptyList();
		if (!branchLookupPaths.isEmpty()) {
			paths = branchLookupPaths;
		}

		return CollectionUtils.asUnmodifiable(
				new HashSet<>(TfsRepositoryUtils.listBranchesForPaths(versionControlClient, basePath, paths,
						branchPatternSupport, includeDeleted))
		);
	}

	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		// Loop ensures that nodes are expanded even if the last expansion returned no commit nodes
		int latestChangesetID = versionControlClient.getLatestChangesetID();
		// The loop repeats when a chunk held no revisions, so an empty range of 1000 changesets
		// does not stop crawling before the latest changeset.
		while (!hasSeenLatestRevision(latestChangesetID)) {
			// list of live branches
			Set<String> branches = listBranches();

			// An empty branch set would make every range empty and the loop would never finish, so
			// it fails instead.
			if (branches.isEmpty()) {
				throw new RepositoryException(
						"Could not find any matching branches. Did you provide the correct include patterns?");
			}

			Map<String, Integer> fromRevisions = determineFromRevisions(commitTree, branches, latestChangesetID);
			Integer toRevision = determineToRevision(fromRevisions, latestChangesetID);

			// When every branch already starts after the upper bound, for example because of the
			// configured end revision, nothing is left to crawl.
			if (allBranchesAtRevision(fromRevisions, toRevision)) {
				// we scanned all branches to toRevision, thus we are done
				return true;
			}

			// get sorted list of all (relevant) revisions to all relevant branches
			PairList<Integer, String> branchRevisions = getRevisions(branches, fromRevisions, toRevision, latestChangesetID);

			// critical area: add parsed revisions to the commit tree
			if (!branchRevisions.isEmpty()) {
				// Revisions are added in ascending order across branches, so merge parents from
				// other branches are already in the tree.
				for (int i = 0; i < branchRevisions.size(); i++) {
					processRevision(commitTree, branches, branchRevisions.getSecond(i), branchRevisions.getFirst(i));
				}
				// One non-empty chunk per call; false tells the caller more may follow.
				return false;
			}
		}
		// end of crawling
		return true;
	}

	/**
	 * Checks whether the given revision was already seen in a previous crawl.
	 */
	private boolean hasSeenLatestRevision(int latestChangesetID) throws RepositoryException {
		try {
			OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision();
			// The stored last scan revision moves forward only in getRevisions, so the loop stops
			// once a chunk reaching the latest changeset has been recorded.
			return lastScanRevision.isPresent() && lastScanRevision.getAsInt() >= latestChangesetID;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Checks whether all branches are beyond the given revision. If set, this would make
	 * further iteration useless as there are no revisions to any branch within this
	 * range.
	 */
	private static boolean allBranchesAtRevision(Map<String, Integer> revisions, Integer revision) {
		return !revisions.isEmpty() && MathUtils.min(revisions.values()) > revision;
	}

	/**
	 * Determines which revisions to start crawling from for each branch. Also
	 * modifies the persistent list of known branches to remove deleted branches.
	 */
	private Map<String, Integer> determineFromRevisions(ICommitTree commitTree, Set<String> branches,
														int latestChangesetID) throws RepositoryException {
		try {
			Map<String, Integer> fromRevisions = new HashMap<>();

			Map<String, String> latestContainedRevisionByBranch = commitTree.getLatestContainedRevisionByBranch();
			OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision();
			Set<String> knownBranches = repositoryInfoIndex
					.getKnownBranches();

			for (String branch : branches) {
				int fromRevision = determineFromRevision(branch, lastScanRevision, knownBranches, latestContainedRevisionByBranch,
						latestChangesetID);
				fromRevisions.put(branch, fromRevision);
			}

			// set known branches to current list: removes stale entries
			repositoryInfoIndex.setKnownBranches(branches);

			return fromRevisions;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Determines the {@code from} revision to start crawling for a given branch.
	 * <p>
	 * For known branches, the revision after the last one seen in the previous crawl is used.
	 * <p>
	 * For new branches the revision after the latest one contained in the commit tree is used. If this
	 * information is not available, the start revision or the first revision of the branch is used. If
	 * neither is available, 0 is returned.
	 */
	private int determineFromRevision(String branch, OptionalInt lastScanRevision, Set<String> knownBranches,
									  Map<String, String> latestContainedRevisionByBranch, int latestChangesetID)
			throws RepositoryException {

		// Known branches continue right after the last scanned changeset; with last scan 500 this
		// gives 501.
		if (knownBranches.contains(branch) && lastScanRevision.isPresent()) {
			// branch is known, we can use the latest scanned revision as from revision
			return lastScanRevision.getAsInt() + 1;
		}

		// A new branch that is already in the tree continues after its latest node.
		if (latestContainedRevisionByBranch.containsKey(branch)) {
			return Integer.valueOf(latestContainedRevisionByBranch.get(branch)) + 1;
		}

		if (startRevision != null) {
			return startRevision;
		} else {
			// no start revision configured: look up the first revision of the branch
			List<Integer> firstRevision = TfsRepositoryUtils.getRevisionsBetween(versionControlClient,
					this.getBasePath(branch), 0, latestChangesetID, 1);
			if (firstRevision.size() > 0) {
				return firstRevision.get(0);
			}
		}
		return 0;
	}

	/**
	 * Determines the {@code to} revision to crawl. If there is no previous revision, a fixed upper limit is
	 * used. Additionally, also consider the configured end revision (which might be {@code null}).
	 */
	private Integer determineToRevision(Map<String, Integer> fromRevisions, int latestChangesetID) {
		Integer toRevision = null;
		if (!fromRevisions.isEmpty()) {
			// The chunk is measured from the most advanced branch; froms 200 and 350 give a bound
			// of 1350, capped by the latest changeset and the end revision.
			toRevision = (int) MathUtils.max(fromRevisions.values()) + REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}

		toRevision = Math.min(toRevision, latestChangesetID);

		// An end revision of zero or less counts as not configured.
		if (endRevision != null && endRevision > 0) {
			toRevision = Math.min(toRevision, endRevision);
		}
		return toRevision;
	}

	/**
	 * Creates a commit tree revision for the {@code revision} and {@code branch} and adds this to
	 * the {@link ICommitTree}.
	 */
	private void processRevision(ICommitTree commitTree,
								 Set<String> branches, String branch, Integer revision) {
		CommitTreeRevision commitTreeRevision = new CommitTreeRevision(String.valueOf(revision), branch);

		commitTree.addNode(commitTreeRevision, obtainTimestampForRevision(revision),
				determineParentRevisions(commitTree, branches, branch, revision));
	}

	/**
	 * Determines the parent revisions of a given revision and branch.
	 */
	private List<CommitTreeRevision> determineParentRevisions(ICommitTree commitTree,
															  Set<String> branches, String branch, Integer revision) {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();

		// add last commit on same branch
		String predecessor = commitTree.getLatestContainedRevisionByBranch().get(branch);
		if (predecessor != null) {
			parentRevisions.add(new CommitTreeRevision(predecessor, branch));
		}

		if (!branchingEnabled) {
			// no more parents available when branching is not enabled
			return parentRevisions;
		}

		Map<String, Integer> mergeRevisions = getMergeRevisions(branches, revision);
		for (String mergeBranch : mergeRevisions.keySet()) {
			// Merges from the branch itself are already covered by the same-branch parent.
			if (mergeBranch.equals(branch)) {
				continue;
			}
			CommitTreeRevision parent = new CommitTreeRevision(String.valueOf(mergeRevisions.get(mergeBranch)),
					mergeBranch);
			// Parents not yet in the tree, for example from before the start revision, are logged
			// and left out so the tree never points to missing nodes.
			if (commitTree.nodeExists(parent)) {
				parentRevisions.add(parent);
			} else {
				logger.error("Parent not in commit tree: " + parent);
			}
		}
		return parentRevisions;
	}

	/**
	 * Determines all changesets that have been merged to this change set.
	 */
	private Map<String, Integer> getMergeRevisions(Set<String> branches, Integer revision) {
		Change[] changes = versionControlClient.getChangesForChangeset(revision,
				/* file info only */ false, Integer.MAX_VALUE, /* latest version spec */ null, /* new paths */ null,
				true);

		List<MergeSource> mergeSources = Arrays.stream(changes)
				.map(Change::getMergeSources)
				.filter(Objects::nonNull)
				.flatMap(Arrays::stream)
				.collect(Collectors.toList());

		Map<String, Integer> branchToRevision = new HashMap<>();
		for (MergeSource mergeSource : mergeSources) {
			String sourceBranch = getBranchForMergeSource(branches, mergeSource);
			if (!isIncludedMergeSource(mergeSource, sourceBranch)) {
				continue;
			}

			// The highest merged version per source branch is kept, since it covers the older
			// ones.
			int sourceRevision = mergeSource.getVersionTo();

			// Sources before the start revision are dropped because those nodes are never crawled.
			if (branchToRevision.containsKey(sourceBranch) && branchToRevision.get(sourceBranch) >= sourceRevision
					|| startRevision != null && sourceRevision < startRevision) {
				// this source is an older source for the same branch or outside the configured range
				continue;
			}
			branchToRevision.put(sourceBranch, sourceRevision);
		}

		return branchToRevision;
	}

	/**
	 * Checks whether we are interested in the given merge source and thus whether to
	 * add it to the commit tree.
	 */
	private boolean isIncludedMergeSource(MergeSource mergeSource, String mergeSourceBranchName) {
		if (mergeSourceBranchName == null) {
			return false;
		}

		if (!isBranchNameIncludedOrDefaultBranch(mergeSourceBranchName)) {
			return false;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			return false;
		}

		String sourcePath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		return isIncluded(sourcePath);
	}

	/**
	 * Returns a list of all revisions seen on all branches between the associated
	 * start revisions and the given end revision. Sorted by revision again.
	 */
	private PairList<Integer, String> getRevisions(Set<String> branches, Map<String, Integer> fromRevisions,
												   Integer toRevision, int latestChangesetID) throws RepositoryException {
		try {
			PairList<Integer, String> branchRevisions = new PairList<>();

			for (String branch : branches) {
				String path = getBasePath(branch);
				// A from revision past the latest changeset is clamped so the range query stays
				// within existing changesets.
				Integer fromRevision = Math.min(fromRevisions.get(branch), latestChangesetID);

				List<Integer> revisions = TfsRepositoryUtils.getRevisionsBetween(versionControlClient, path, fromRevision,
						toRevision, Integer.MAX_VALUE);

				if (branch.equals(defaultBranchName)) {
					ensureStartRevisionContained(fromRevision, revisions);
				}

				for (Integer revision : revisions) {
					branchRevisions.add(revision, branch);
				}
			}

			// The scan mark is stored before nodes are added; if adding fails, this range is not
			// crawled again.
			repositoryInfoIndex.setLastScanRevision(toRevision);

			// Sorting by revision interleaves the branches in commit order, which the parent
			// lookup depends on.
			CollectionUtils.sortByFirst(branchRevisions);

			return branchRevisions;

		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Ensure that {@code fromRevision} is contained in {@code revisions} if it gets
	 * returned on the repository level. This is a workaround for getting the given
	 * (start) revision as the {@code revisions} supplied do not contain the
	 * fromRevision in some cases.
	 */
	private void ensureStartRevisionContained(Integer fromRevision, List<Integer> revisions)
			throws RepositoryException {
		// Only applies when starting exactly at the configured start revision and the query did
		// not return it first.
		if (fromRevision != null && fromRevision > 0 && fromRevision.equals(startRevision)
				&& (revisions.isEmpty() || !revisions.get(0).equals(fromRevision))) {
			// The changeset is checked at repository root, so it is added only if it exists
			// anywhere in the repository.
			if (!TfsRepositoryUtils.getRevisionsBetween(versionControlClient, "$/", fromRevision, fromRevision, 1)
					.isEmpty()) {
				revisions.add(fromRevision);
			}
		}
	}

	@Override
	protected void updateLiveBranches(ICommitTree commitTree) {
		Set<String> branches = new HashSet<>();

		branches.add(defaultBranchName);

		if (branchingEnabled) {
			// Deleted branches are excluded here, unlike listBranches, so only existing branches
			// count as live.
			branches.addAll(getBranches(false));
		}

		commitTree.setLiveBranchNames(branches);
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions) {
		Changeset changeSet = getChangeSet(revision);
		String message = getChangeSetMessage(changeSet);

		return new Pair<>(changeSet.getOwner(), message);
	}

	@Override
	public boolean shouldCacheContent() {
		return true;
	}

	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		return serverAddress.toString() + basePath + revision.toString();
	}

}
