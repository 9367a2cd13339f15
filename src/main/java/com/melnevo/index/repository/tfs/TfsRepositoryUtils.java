package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.DownloadSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides utility methods for dealing with TFS.
 */
public class TfsRepositoryUtils {

	/** The number of change sets per query that signals that a further query is needed. */
	private static final int MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY = 256;

	/** The maximum number of threads to use for parallel file downloads. */
	private static final int MAX_PARALLEL_FILE_DOWNLOAD_THREADS = Integer
			.parseInt(System.getProperty("com.melnevo.tfs.thread-count", "5"));

	/** Maximum time waiting for an async callback until a timeout is reported. */
	private static final long THREAD_TIMEOUT_IN_MINUTES = 60;

	/** Determines the change type of a file from its presence in the 'old' and 'new' items. */
	public static ERepositoryChangeType determineChangeType(String path, Set<String> oldItems, Set<String> newItems) {
		// Both sets are matched by exact string equality, so paths must be normalized the same way
		// in both. A path found in neither set yields null rather than a change type.
		if (newItems.contains(path)) {
			if (oldItems.contains(path)) {
				return ERepositoryChangeType.EDIT;
			} else {
				return ERepositoryChangeType.ADD;
			}
		} else if (oldItems.contains(path)) {
			return ERepositoryChangeType.DELETE;
		} else {
			return null;
		}
	}

	/**
	 * Downloads the content of the given files in parallel and returns the contents in the order of the resulting
	 * download specs.
	 */
	public static List<byte[]> getItemContents(VersionControlClient versionControlClient, String revision,
			List<String> itemPaths) throws RepositoryException {
		// The result list is sized by the download specs, not by itemPaths. Paths that are deleted
		// or are not files at the revision produce no spec, so indexes need not line up with the
		// input paths.
		List<DownloadSpec> downloadSpecs = createDownloadSpecs(versionControlClient, revision, itemPaths);

		// The list is pre-filled with nulls so that each task can call set at its own index.
		// Appending from worker threads would not give a stable order.
		List<byte[]> result = new ArrayList<>(Collections.nCopies(downloadSpecs.size(), null));
		ExecutorService executor = Executors.newFixedThreadPool(MAX_PARALLEL_FILE_DOWNLOAD_THREADS);

		try {
			List<Future<Throwable>> futures = submitContentDownloadCallables(versionControlClient, downloadSpecs,
					executor, result);

			for (Future<Throwable> future : futures) {
				// The futures are awaited in submission order, and each wait has its own timeout.
				// The first failure aborts the loop, and later futures are not awaited.
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				if (throwable != null) {
					// The callable returns its Throwable instead of throwing it, so a failure
					// shows up here rather than as an ExecutionException.
					throw new RepositoryException(throwable.getMessage(), throwable);
				}
			}
		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			throw new RepositoryException(e);
		} finally {
			// Shutdown only stops new submissions. Tasks already submitted keep running after an
			// early exception, and they may still write into the list.
			executor.shutdown();
		}

		return result;
	}

	private static List<Future<Throwable>> submitContentDownloadCallables(VersionControlClient versionControlClient,
			List<DownloadSpec> downloadSpecs, ExecutorService executor, List<byte[]> contents) {
		List<Future<Throwable>> futures = new ArrayList<>();
		for (int i = 0; i < downloadSpecs.size(); i++) {
			DownloadSpec downloadSpec = downloadSpecs.get(i);
			futures.add(executor
					.submit(new ContentDownloadCallable(versionControlClient, contents, downloadSpec, i)));
		}
		return futures;
	}

	/** Creates a list of download specs for the non-deleted files at the given item paths. */
	private static List<DownloadSpec> createDownloadSpecs(VersionControlClient versionControlClient, String revision,
			List<String> itemPaths) {
		ItemSpec[] itemSpecs = new ItemSpec[itemPaths.size()];
		for (int i = 0; i < itemPaths.size(); i++) {
			itemSpecs[i] = new ItemSpec(itemPaths.get(i), RecursionType.NONE);
		}

		// The revision must be a decimal changeset number, or parseInt throws
		// NumberFormatException, which is not wrapped as a RepositoryException.
		ChangesetVersionSpec changesetVersionSpec = new ChangesetVersionSpec(Integer.parseInt((revision)));

		// Only non-deleted items of type FILE at that changeset are returned. One ItemSet comes
		// back per ItemSpec, so specs are flattened in input order.
		ItemSet[] itemSets = versionControlClient.getItems(itemSpecs, changesetVersionSpec,
				DeletedState.NON_DELETED, ItemType.FILE, true);

		List<DownloadSpec> downloadSpecs = new ArrayList<>();
		for (ItemSet itemSet : itemSets) {
			for (Item item : itemSet.getItems()) {
				downloadSpecs.add(new DownloadSpec(item.getDownloadURL()));
			}
		}
		return downloadSpecs;
	}

	/**
	 * Returns the list of revisions for the given base path between the given revisions. A revision that is null or 0
	 * leaves the interval open on that side.
	 * 
	 * @param fromRevision
	 *            beginning of interval
	 * @param toRevision
	 *            end of interval
	 */
	public static List<Integer> getRevisionsBetween(VersionControlClient versionControlClient, String basePath,
			Integer fromRevision, Integer toRevision, int maxResults) throws RepositoryException {
		try {
			ChangesetVersionSpec from = null;
			// Zero is treated the same as null, which means no bound on that side of the interval.
			if (fromRevision != null && fromRevision != 0) {
				from = new ChangesetVersionSpec(fromRevision);
			}
			ChangesetVersionSpec to = null;
			if (toRevision != null && toRevision != 0) {
				to = new ChangesetVersionSpec(toRevision);
			}
			// The broad catch also wraps runtime failures from the client as RepositoryException.
			return getRevisionsBetweenInternal(versionControlClient, basePath, maxResults, from, to);
		} catch (Exception e) {
			throw new RepositoryException(e);
		}

	}

	/**
	 * Returns the revisions for the given base path between "from" and "to". The history is queried repeatedly as long
	 * as a query returns {@link #MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY} revisions.
	 */
	private static List<Integer> getRevisionsBetweenInternal(VersionControlClient versionControlClient,
			String basePath, int maxResults, ChangesetVersionSpec from, ChangesetVersionSpec to) {

		List<Integer> result = new ArrayList<>();
		LinkedHashSet<Integer> revisions;
		do {
			// From the second query on, the lower bound moves one past the last ID seen, capped at
			// "to". If the last ID was 300 and to is 1000, the next query starts at 301. This
			// assumes ascending results; a null "to" leaves the lower bound uncapped.
			if (!result.isEmpty()) {
				if (to == null) {
					from = new ChangesetVersionSpec(CollectionUtils.getLast(result) + 1);
				} else {
					from = new ChangesetVersionSpec(Math.min(
							CollectionUtils.getLast(result) + 1, to.getChangeset()));
				}
			}

			// The last four flags are passed exactly as given to queryHistory. maxResults limits
			// each single query, not the total.
			Changeset[] changeSets = versionControlClient.queryHistory(basePath, LatestVersionSpec.INSTANCE, 0,
					RecursionType.FULL, null, from, to, maxResults, false, false, false, true);

			// A LinkedHashSet drops duplicate changeset IDs within one query but keeps their
			// order. IDs repeated across queries are not removed.
			revisions = new LinkedHashSet<>();
			if (changeSets != null) {
				for (Changeset changeSet : changeSets) {
					revisions.add(changeSet.getChangesetID());
				}
			}
			result.addAll(revisions);

		} while (revisions.size() == MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY);

		return result;
	}

	/**
	 * Extracts the ItemSpecs from the given changes which are part of the given base path.
	 */
	public static ItemSpec[] extractItemSpecsFromChanges(Change[] changes, String basePath) {
		List<ItemSpec> itemSpecsList = new ArrayList<>();
		for (Change change : changes) {
			// make sure we only include paths that start with the given base path
			if (StringUtils.startsWithIgnoreCase(change.getItem().getServerItem(), basePath)) {
				itemSpecsList.add(new ItemSpec(change.getItem().getServerItem(), RecursionType.NONE));
			}
		}
		return CollectionUtils.toArray(itemSpecsList, ItemSpec.class);
	}

	/** Executes the given download spec when called. */
	static final class ContentDownloadCallable implements Callable<Throwable> {

		private final VersionControlClient versionControlClient;
		private final DownloadSpec downloadSpec;
		private final int index;
		private final List<byte[]> contents;

		private ContentDownloadCallable(VersionControlClient versionControlClient, List<byte[]> contents,
				DownloadSpec downloadSpec, int index) {
			this.versionControlClient = versionControlClient;
			this.contents = contents;
			this.downloadSpec = downloadSpec;
			this.index = index;
		}

		/** {@inheritDoc} */
		@Override
		public Throwable call() throws Exception {
			try {
				try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
					versionControlClient.downloadFileToStream(downloadSpec, outputStream, true);

					byte[] content = outputStream.toByteArray();
					// The list is shared across pool threads. Synchronizing on it keeps the writes
					// from racing with each other.
					synchronized (contents) {
						contents.set(index, content);
					}
				}
				return null;
			} catch (Throwable t) {
				return t;
			}
		}
	}

	/**
	 * Runs a branch lookup request against the given subPaths of the given basePath. If no subPaths are given, the root
	 * of the given basePath will be used as subPath. Optionally, deleted branches can be excluded from the results.
	 * 
	 * @param versionControlClient
	 *            The client to use for querying TFS.
	 * @param basePath
	 *            The basePath used to filter branches.
	 * @param branchLookupPaths
	 *            The paths to restrict the branch lookup. Specify an empty list to disable lookup restriction.
	 * @param branchPatternSupport
	 *            The branch pattern filter used when returning the list of found branches.
	 * @param includeDeleted
	 *            Whether to include deleted branches in the result set.
	 * @return The list of branches matching the above criteria.
	 */
	public static List<String> listBranchesForPaths(VersionControlClient versionControlClient, String basePath,
			List<String> branchLookupPaths, IncludeExcludeRegexSupport branchPatternSupport, boolean includeDeleted) {

		DeletedState deletedState = DeletedState.ANY;
		if (!includeDeleted) {
			deletedState = DeletedState.NON_DELETED;
		}

		// With no lookup paths, the base path itself is searched one level deep.
		if (branchLookupPaths.isEmpty()) {
			return listBranchesForPath(versionControlClient, basePath, basePath, branchPatternSupport,
					deletedState);
		}

		// A TreeSet removes branches found under several lookup paths and sorts them in natural
		// string order.
		TreeSet<String> branches = new TreeSet<>();
		for (String branchLookupPath : branchLookupPaths) {
			// Lookup paths are trimmed and treated as relative to the base path.
			String path = branchLookupPath.trim();
			branches.addAll(listBranchesForPath(versionControlClient, basePath, UniformPathUtils.concatenate(basePath,
					path),
					branchPatternSupport, deletedState));
		}

		return new ArrayList<>(branches);
	}

	private static List<String> listBranchesForPath(VersionControlClient versionControlClient, String basePath,
			String branchLookupPath, IncludeExcludeRegexSupport branchPatternSupport, DeletedState deletedState) {
		List<String> branches = new ArrayList<>();
		// ONE_LEVEL returns the folder and its direct child folders. Branch info must be
		// requested, or isBranch cannot be relied on.
		ItemSet items = versionControlClient.getItems(new ItemSpec(branchLookupPath, RecursionType.ONE_LEVEL),
				LatestVersionSpec.INSTANCE, deletedState, ItemType.FOLDER, GetItemsOptions.INCLUDE_BRANCH_INFO);
		for (Item item : items.getItems()) {
			String serverItem = item.getServerItem();
			// Pattern matching runs on the name after the base path is stripped but before slashes
			// are trimmed. Patterns therefore see a leading "/" if the base path has no trailing
			// slash.
			String branchName = StringUtils.stripPrefix(serverItem, basePath);
			if (item.isBranch() && branchPatternSupport.isIncluded(branchName)) {
				branchName = StringUtils.stripPrefix(StringUtils.stripSuffix(branchName, "/"), "/");
				branches.add(branchName);
			}
		}
		return branches;
	}
}
