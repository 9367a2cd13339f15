/*
 * Answers a project GET request with the commits on a given path in a time range, grouped by
 * author. processQuery runs a pipeline: retrieveCommits loads log entries along first-parent
 * history, authors are resolved through one UserAliasLookup, filterPaths keeps entries whose
 * commit touched a source path, and mapCommitsToAuthors groups entries by resolved name.
 * filterAuthors then drops authors, and sortAndTransformAuthors wraps the remaining groups as
 * AuthorCommits and sorts them. That same lookup instance is shared by resolution, grouping and
 * sorting. The result is a CommitData holding the earliest and latest timestamp, or an empty array
 * when no author is left.
 */
package com.melnevo.service.dashboard.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitAuthorSortingOrder;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Collects all commits done by specific users */
@ASolmeRioService(id = "commit-chart", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Collects all commits done by specific users")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RepositoryLogEntry>>", description = "Returns a map with all commiting users as keys and their commits as corresponding list")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "path", description = "the path which should be tracked", required = true),
		@ASolmeRioServiceParameterDoc(name = "commits", description = "the minimal number of commits, an author needs to be included. Defaults to 0.", required = false),
		@ASolmeRioServiceParameterDoc(name = "order", description = "the order, how the authors should be sorted. Defaults to sorting by Time. Accepts values of ECommitAuthorSortingOrder.", required = false) })
public class CommitTrackingService extends TimeRangeResourceServiceBase {
	/** The name of the parameter for the path to analyze. */
	public static final String PATH_PARAMETER = "path";

	/** The name of the parameter specifying the minimum number of commits. */
	public static final String COMMITS_PARAMETER = "commits";

	/** The name of the parameter specifying the sorting order of the authors. */
	public static final String ORDER_PARAMETER = "order";

	/** The service ID. */
	public static final String SERVICE_NAME = "commit-chart";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		// A missing path fails the request here, before any index is opened.
		query.requireParameter(PATH_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);
		// The default of 0 removes no author by count, since every group built later holds at
		// least one entry.
		int numberOfCommits = query.getIntParameter(COMMITS_PARAMETER, 0);
		// The default is the enum constant name, which sortAndTransformAuthors parses
		// case-insensitively.
		String sortingOrder = query.getStringParameter(ORDER_PARAMETER, ECommitAuthorSortingOrder.TIME.name());

		/* Retrieves all desired paths */
		List<String> allPaths = new ArrayList<>(
				ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path, getProjectStorageSystem(), historyAccessOption));

		/*
		 * Filters the full log to only include the Repository log entries which fall in
		 * the given time range and paths (This is also automatically accessing the
		 * user alias list)
		 */
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Aliases are resolved on the full range first, and only then narrowed to the paths.
		List<UserResolvedRepositoryLogEntry> repositoryEntries = UserResolveUtils
				.resolveRepositoryLogEntryUsers(retrieveCommits(start, end), userAliasLookup);
		List<UserResolvedRepositoryLogEntry> repositoryEntriesInPaths = filterPaths(allPaths, repositoryEntries);

		// A LinkedHashMap keeps authors in order of first appearance. Collections.sort is stable,
		// so this order decides ties between authors with equal sort keys.
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors = mapCommitsToAuthors(
				repositoryEntriesInPaths, userAliasLookup);
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> filteredEntries = filterAuthors(numberOfCommits,
				commitsByAuthors);

		// An empty int array is serialized here instead of a CommitData, so the response shape
		// differs when nothing matches.
		if (filteredEntries.isEmpty()) {
			int[] emptyArray = new int[0];
			return serializeObjectToHttp(emptyArray, query);
		}

		// Min and max cover every entry of every kept author, for example entries at 100, 250 and
		// 400 give 100 and 400. The list is non-empty here, so the values are real timestamps.
		LongSummaryStatistics timestampData = filteredEntries.values().stream().flatMap(Collection::stream)
				.mapToLong(CommitAssociatedObjectBase::getTimestamp).summaryStatistics();
		List<AuthorCommits> sortedEntries = sortAndTransformAuthors(filteredEntries, sortingOrder, userAliasLookup);

		return new CommitData(timestampData.getMin(), timestampData.getMax(), sortedEntries);
	}

	/**
	 * Extracts all commits between the given start and end commit on the given
	 * branch.
	 */
	private List<RepositoryLogEntry> retrieveCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException, BadRequestException {
		// Passing null as the history option opens the index without a history restriction chosen
		// by this service.
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);

		// The lookup starts from the end commit and uses the start timestamp as its bound. If no
		// commit is found, the request is rejected with the branch and both timestamps in the
		// message.
		Optional<CommitDescriptor> firstCommit = commitIndex.getFirstActualCommitBeforeOrAt(end,
				start.getTimestamp());
		if (!firstCommit.isPresent()) {
			throw new BadRequestException(
					"Could not find any commit on branch " + end.getBranchName() + " in the timespan "
							+ start.getTimestamp() + " - " + end.getTimestamp());
		}
		// Only first-parent commits back to the start timestamp are collected, so commits that
		// reach the branch through a merge's second parent are not listed individually.
		List<CommitDescriptor> commitHistory = commitIndex
				.getCommitHistoryWithFirstParentCommits(firstCommit.get(), start.getTimestamp());

		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// Each commit in the history is turned into its repository log entries.
		return logIndex.getEntries(commitHistory);
	}

	/** Filters the given {@link RepositoryLogEntry}s by the paths. */
	private List<UserResolvedRepositoryLogEntry> filterPaths(List<String> paths,
			List<UserResolvedRepositoryLogEntry> unfilteredEntries) throws StorageException {
		// Commits are extracted so that the file index is queried once for the whole list, rather
		// than once per entry.
		List<CommitDescriptor> unfilteredCommits = CollectionUtils.map(unfilteredEntries,
				CommitAssociatedObjectBase::getCommit);
		Set<CommitDescriptor> commitsInPaths = filterCommitsByPaths(paths, unfilteredCommits);

		// An entry survives only if its commit is in the set returned for the paths.
		return CollectionUtils.filter(unfilteredEntries, commit -> commitsInPaths.contains(commit.getCommit()));
	}

	/** Finds all {@link CommitDescriptor}s which have a change on one of the paths. */
	private Set<CommitDescriptor> filterCommitsByPaths(List<String> paths, List<CommitDescriptor> commits)
			throws StorageException {
		RepositoryLogFileIndex logIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		// Returns the subset of the given commits that have a log-file entry under at least one of
		// the paths.
		return logIndex.getCommitsWithEntriesAtPaths(commits, paths);
	}

	/** Maps each author/ author alias to a list of all {@link RepositoryLogEntry}s. */
	private static LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> mapCommitsToAuthors(
			List<UserResolvedRepositoryLogEntry> repositoryEntries, UserAliasLookup userAliasLookup) {
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();
		for (UserResolvedRepositoryLogEntry entry : repositoryEntries) {
			// The key is the alias-resolved name, so entries from several aliases of one person
			// end up in one list.
			String firstAndLastName = userAliasLookup.resolveAlias(entry.getAuthor());
			// The first entry of an author creates that author's list, and later entries are
			// appended in log order.
			if (!commitsByAuthors.containsKey(firstAndLastName)) {
				List<UserResolvedRepositoryLogEntry> entriesOfCurrentAuthor = new ArrayList<>();
				entriesOfCurrentAuthor.add(entry);
				commitsByAuthors.put(firstAndLastName, entriesOfCurrentAuthor);
			} else {
				commitsByAuthors.get(firstAndLastName).add(entry);
			}
		}
		return commitsByAuthors;
	}

	/**
	 * Filters away all authors or author aliases, which have less than {@code
	 * minimumCommits} number of commits. This filters away the "Melnevo import"
	 * commits if more than one author is present
	 */
	private static LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> filterAuthors(int minimumCommits,
			LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors) {
		// "Melnevo import" is removed only when another author exists, and this happens before the
		// count filter. For example, {A: 2, "Melnevo import": 5} with a minimum of 3 becomes
		// empty.
		if (commitsByAuthors.size() > 1) {
			commitsByAuthors.remove("Melnevo import");
		}
		// Removal goes through the iterator, which avoids a ConcurrentModificationException while
		// walking the map.
		Iterator<List<UserResolvedRepositoryLogEntry>> iterator = commitsByAuthors.values().iterator();
		while (iterator.hasNext()) {
			List<UserResolvedRepositoryLogEntry> logEntries = iterator.next();
			// The comparison is strict, so an author with exactly minimumCommits entries is kept.
			if (logEntries.size() < minimumCommits) {
				iterator.remove();
			}
		}
		return commitsByAuthors;
	}

	/** Sorts the authors according to the given order. */
	private static List<AuthorCommits> sortAndTransformAuthors(
			Map<String, List<UserResolvedRepositoryLogEntry>> filteredEntries, String sortingOrder, UserAliasLookup userAliasLookup) {
		ECommitAuthorSortingOrder order = EnumUtils.valueOfIgnoreCase(ECommitAuthorSortingOrder.class, sortingOrder);
		Comparator<AuthorCommits> comparator;
		switch (order) {
		case NUMBER_OF_COMMITS:
			// Ascending by commit count, so sizes 3 and 5 give -2 and the author with fewer
			// commits comes first. Sizes are non-negative, so the subtraction cannot overflow.
			comparator = (first, second) -> first.getCommits().size() - second.getCommits().size();
			break;
		case ALPHABETICALLY:
			// The operands are swapped, so names sort in descending lowercase order: "zoe" comes
			// before "adam".
			comparator = (first, second) -> second.getFullName().toLowerCase()
					.compareTo(first.getFullName().toLowerCase());
			break;
		case TIME:
		default:
			// Authors are ordered ascending by the timestamp of the last entry in their list.
			// Which entry is last depends on the order of the log entries.
			comparator = (first, second) -> Long.compare(CollectionUtils.getLast(first.getCommits()).getTimestamp(),
					CollectionUtils.getLast(second.getCommits()).getTimestamp());
			break;
		}

		List<AuthorCommits> list = new ArrayList<>();
		filteredEntries.forEach((author, commits) -> {
			// When no user matches, the alias-resolved key becomes the full name and the username
			// stays null.
			User melnevoUser = userAliasLookup.resolveUserAndSanitize(author);
			if (melnevoUser != null) {
				list.add(new AuthorCommits(melnevoUser.getUsername(), melnevoUser.getFullName(), commits));
			} else {
				list.add(new AuthorCommits(null, author, commits));
			}
		});

		// Sorting happens after AuthorCommits are built because every comparator reads
		// AuthorCommits fields.
		Collections.sort(list, comparator);
		return list;
	}

}
