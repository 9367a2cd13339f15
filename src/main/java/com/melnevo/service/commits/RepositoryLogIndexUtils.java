package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides functionality to return paged views of a repository log.
 */
public class RepositoryLogIndexUtils {

    /** Parameter wrapper for querying the repository log index. */
    public static class RepositoryLogIndexQueryParameters {

        private final RepositoryLogIndex index;
        private final RepositoryLogFilter repositoryLogFilter;
        private final CommitDescriptorIndex commitDescriptorIndex;

        public RepositoryLogIndexQueryParameters(
                RepositoryLogIndex index,
                RepositoryLogFilter repositoryLogFilter,
                CommitDescriptorIndex commitDescriptorIndex) {
            this.index = index;
            this.repositoryLogFilter = repositoryLogFilter;
            this.commitDescriptorIndex = commitDescriptorIndex;
        }
    }

    /**
     * Collects repository log entries for commits obtained from iterating over
     * the history of a given commit descriptor.
     *
     * <p>
     * This class is used while iterating the commit history of a branch and
     * collecting until there are enough matching {@link RepositoryLogEntry}s.
     * This is necessary, because filtering is done on the retrieved log entry
     * for commits, and not on the {@link CommitDescriptor}s themselves.
     */
    private static class FilteredRepositoryLogEntriesCollector {
        /**
         * Maximum size of the initial array list storing the commits and log
         * entries.
         */
        private static final int MAX_INITIAL_RESULT_ARRAY_SIZE = 1000;

        private final RepositoryLogIndex repositoryLogIndex;
        private final RepositoryLogFilter repositoryLogFilter;

        /** Commits to query log entries for. */
        private final List<ParentedCommitDescriptor> openCommits;

        /** The resulting matching {@link RepositoryLogEntry}s. */
        private final List<RepositoryLogEntry> result;

        private final CommitDescriptorIndex.CommitHistoryScanner commitHistoryScanner;

        /**
         * The oldest timestamp of a commit. Used to avoid scanning all times by
         * default.
         */
        private final long commitHistoryStart;

        private final int numberOfCommits;

        private FilteredRepositoryLogEntriesCollector(
                int numberOfCommits,
                Optional<Long> endTimestamp,
                CommitDescriptor commit,
                RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
            this.repositoryLogIndex = queryParameters.index;
            this.repositoryLogFilter = queryParameters.repositoryLogFilter;
            int initialArraySize = Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE);
            this.openCommits = new ArrayList<>(initialArraySize);
            this.result = new ArrayList<>(initialArraySize);
            // Capacity is capped so that a very large request does not preallocate huge lists. For
            // example, 5000 requested commits gives a capacity of 1000, and 10 gives 10.
            this.numberOfCommits = numberOfCommits;
            // this allows us to avoid scanning all time boundaries by default
            this.commitHistoryStart = this.repositoryLogIndex.getOldestTimestamp();

            CommitDescriptor queriedCommit = commit;
            // A head commit carries no concrete timestamp, so it is replaced by the newest
            // timestamp in the log index. The time-range arithmetic below can then work with a
            // real value.
            if (queriedCommit.isHeadCommit()) {
                queriedCommit = new CommitDescriptor(commit.getBranchName(), this.repositoryLogIndex.getNewestTimestamp());
            }
            // The commit scanner gets the parental tree starting from the commit going back in time.
            // This means the traversal is followed recursively by the parent.
            // Therefor we need to use the base commit as the latest commit for time filtering
            this.commitHistoryScanner =
                    queryParameters.commitDescriptorIndex.getCommitHistoryCollector(queriedCommit);
            // Runs in the constructor, so the commits near the starting commit are already in
            // result before getLogEntries continues scanning.
            performInitialCommitHistoryScan(endTimestamp, queriedCommit);

        }

        private void performInitialCommitHistoryScan(Optional<Long> endTimestamp, CommitDescriptor commit)
                throws StorageException {
            // The end bound is exclusive. Without an explicit end, commit timestamp + 1 is used so
            // that the starting commit itself still passes the check below.
            long commitHistoryEnd = endTimestamp.orElse(commit.getTimestamp() + 1);
            // most of the time we want the latest commits, first scan that area before
            // we go into trouble with loading big parts of the history
            // (86400000 ms is one day)
            long initialTimeRange = commit.getTimestamp() - commitHistoryEnd + 86400000L;
            // The range spans from the commit back to the end bound, plus one day. For example,
            // commit at 10,000,000 and end at 9,000,000 gives 1,000,000 + 86,400,000. Only commits
            // strictly older than commitHistoryEnd are kept.
            commitHistoryScanner.scanTimeRange(initialTimeRange, parentedCommit -> {
                if (parentedCommit.getTimestamp() < commitHistoryEnd) {
                    openCommits.add(parentedCommit);
                }
            });
            addLogEntriesForCommits();
        }

        /**
         * Fetches the informations for the given commits collected and adds the
         * (optional) result to the set of matching log entries.
         */
        private void addLogEntriesForCommits() throws StorageException {
            if (openCommits.isEmpty()) {
                return;
            }

            // The returned entries are matched to openCommits by index, so this relies on
            // getEntries answering in the same order and with the same size as its input.
            List<RepositoryLogEntry> entries = repositoryLogIndex.getEntries(openCommits);
            for (int i = 0; i < entries.size(); i++) {
                RepositoryLogEntry entry = entries.get(i);
                if (repositoryLogFilter.includeInResults(entry)) {
                    // The entry is tied to the parented commit that produced it, so callers see
                    // the branch-aware descriptor.
                    entry.setCommit(openCommits.get(i));
                    result.add(entry);
                }
            }

            // Cleared so that the next batch only queries commits that have not been looked up
            // yet.
            openCommits.clear();
        }

        /** Returns the collected repository log entries. */
        public List<RepositoryLogEntry> getLogEntries() throws StorageException {
            // starts with one day in milliseconds
            long commitHistoryTimeRange = 86400000L;
            // The range doubles before each further scan: 2 days, 4 days, 8 days and so on. Deep
            // histories are therefore reached in logarithmically many scans. Commits from these
            // scans are added without the end-bound check used in the initial scan.
            while (!finishedCommitHistoryScan()) {
                while (!scannedSufficientCommitHistory()) {
                    commitHistoryTimeRange *= 2;
                    commitHistoryScanner.scanTimeRange(commitHistoryTimeRange, openCommits::add);
                }
                addLogEntriesForCommits();
            }

            return result;
        }

        private boolean finishedCommitHistoryScan() {
            // Stops once enough entries matched, or once the scanner has moved before the oldest
            // timestamp in the index, so no history is left.
            return result.size() >= numberOfCommits
                    || commitHistoryScanner.getLowerTimestampBoundary() < commitHistoryStart;
        }

        private boolean scannedSufficientCommitHistory() {
            // Enough open commits have been gathered when they could fill the remaining slots.
            // Because filtering may reject some of them, the outer loop can run again. Overshoot
            // is removed later by sortAndTruncateResult.
            return openCommits.size() >= numberOfCommits - result.size()
                    || finishedCommitHistoryScan();
        }
    }

    /**
     * Returns matched repository log entries for commits before the given
     * ending timestamp (exclusive).
     */
    public static List<RepositoryLogEntry> obtainEntriesOlder(
            int numberOfCommits,
            Optional<Long> endTimestamp,
            CommitDescriptor commit, RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
        FilteredRepositoryLogEntriesCollector logEntriesCollector =
                new FilteredRepositoryLogEntriesCollector(numberOfCommits, endTimestamp, commit, queryParameters);
        // The collector may return more than numberOfCommits entries. After sorting, the last
        // entries in natural order are kept.
        return sortAndTruncateResult(logEntriesCollector.getLogEntries(), numberOfCommits, true);
    }

    /**
     * Returns matched repository log entries for commits starting from the
     * commit point until a certain time stamp.
     */
    public static List<RepositoryLogEntry> obtainEntriesNewer(
            int numResults,
            long startTimestamp,
            CommitDescriptor historyOriginCommit,
            RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
        List<ParentedCommitDescriptor> relevantCommits = queryParameters.commitDescriptorIndex.getCommitHistory(historyOriginCommit, startTimestamp);
        // Loads all commits since startTimestamp with no paging, then filters them. The first
        // numResults in natural order are kept.
        List<RepositoryLogEntry> fullResult = queryParameters.repositoryLogFilter.filter(queryParameters.index.getEntries(relevantCommits));
        return sortAndTruncateResult(fullResult, numResults, false);
    }

    /** Returns all matched entries between the given start and end date. */
    public static List<RepositoryLogEntry> obtainEntriesBetween(
            long startTimestamp,
            long endTimestamp,
            CommitDescriptor historyOriginCommit,
            RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
        List<ParentedCommitDescriptor> commits =
                queryParameters.commitDescriptorIndex.getCommitHistory(historyOriginCommit, startTimestamp);
        // Drops commits at or after endTimestamp, so the end bound is exclusive.
        commits.removeIf(commit -> commit.getTimestamp() >= endTimestamp);

        // Integer.MAX_VALUE means nothing is truncated, and every matching entry is returned.
        return sortAndTruncateResult(queryParameters.repositoryLogFilter.filter(queryParameters.index.getEntries(commits)),
                Integer.MAX_VALUE, true);
    }

    /** Sorts the result and truncates it to the given number of results. */
    public static List<RepositoryLogEntry> sortAndTruncateResult(List<RepositoryLogEntry> result,
            int numResults, boolean preserveNewer) {
        // Sorts the given list in place using RepositoryLogEntry's natural ordering, so the
        // caller's list is modified.
        Collections.sort(result);

        if (result.size() > numResults) {
            if (preserveNewer) {
                // Keeps the tail of the sorted list. For example, size 15 and numResults 10 keeps
                // indices 5 to 14.
                result = result.subList(result.size() - numResults, result.size());
            } else {
                result = result.subList(0, numResults);
            }
        }
        // subList is only a view of the sorted list, so it is copied into an independent ArrayList
        // before returning.
        return new ArrayList<>(result);
    }
}
