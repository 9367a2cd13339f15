package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/**
 * Service to query a range of repository log entries. Returns a list of
 * {@link UserResolvedRepositoryLogEntry}.
 */
@ASolmeRioService(id = "repository-log-range", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns a specific number of repository log entries before a start time stamp or after an end time stamp. If both a start and end time stamp are provided all log entries between the two are returned. The resulting log entries include all log entries from merged commits into the current branch. "
        + "The current branch and branch state at a point in time are determined by the commit parameter.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the repository log entries.", returnValue = "List<RepositoryLogEntry>.")
@ASolmeRioServiceParameterDocs({

        @ASolmeRioServiceParameterDoc(name = "t", description = "The commit to load the log entries for. Represents the state of a branch in the repository at a given point in time. The result will include all log entries from commits merged into the branch up to that point. Defaults to the head commit on the default branch.", methods = {
                EHttpMethod.GET }),

        @ASolmeRioServiceParameterDoc(name = "numberOfEntries", description = "The number of repository logs returned when at least one of the commit parameters is omitted. Defaults to 10.", methods = {
                EHttpMethod.GET }),

        @ASolmeRioServiceParameterDoc(name = "start", description = "A start timestamp to return repository log entries after.", methods = {
                EHttpMethod.GET }),
        @ASolmeRioServiceParameterDoc(name = "end", description = "An end timestamp to return repository log entries before.", methods = {
                EHttpMethod.GET }),
        @ASolmeRioServiceParameterDoc(name = "includeBounds", description = "Whether or not commits for the timestamps from the start and/or end commit are included. Defaults to false.", methods = {
                EHttpMethod.GET }),
        @ASolmeRioServiceParameterDoc(name = "includeLogFileEntries", description = "Whether or not to include the file log history entries for the returned repository entries. Defaults to false.", methods = {
                EHttpMethod.GET }),
        @ASolmeRioServiceParameterDoc(name = "privacy-aware", description = "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. "
                + "This defaults to false.", methods = {
                        EHttpMethod.GET })
})
// We also use the index parameter docs as this service provides a number of
// filter options.
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = RepositoryLogFilter.class)
public class RepositoryLogRangeService extends SolmeRioServiceBase {

    /**
     * The number of log entries displayed in the view as default if non is
     * specified
     */
    protected static final int DEFAULT_NUMBER_OF_ENTRIES = 10;

    /** The number of entries to return per view. */
    protected static final String NUMBER_OF_ENTRIES_PARAMETER = "numberOfEntries";

    /** The name for the start parameter. */
    protected static final String START_PARAMETER_NAME = "start";

    /** The name of the end parameter. */
    protected static final String END_PARAMETER_NAME = "end";

    /** Whether or not the bounds should be included. */
    protected static final String INCLUDE_BOUNDS_PARAMETER_NAME = "includeBounds";

    /** Whether or not to include the log file history entries. */
    protected static final String INCLUDE_LOG_FILE_ENTRIES = "includeLogFileEntries";

    /** The current number of entries to return. */
    private int numberOfEntries;

    /** The start timestamp if present. */
    private Optional<Long> startTimestamp;

    /** The end timestamp if present. */
    private Optional<Long> endTimestamp;

    /**
     * The commit whose history is queried. Defaults to the head of the default
     * branch.
     */
    private CommitDescriptor commit;

    /** Map of aliases by users. */
    private UserAliasLookup userAliasLookup;

    /** An instance of the commit descriptor index. */
    private CommitDescriptorIndex commitDescriptorIndex;

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Read permission is checked before any index is opened or any parameter is parsed.
        getPermissions().checkReadCurrentProject();
        query.checkMethod(EHttpMethod.GET);
        // Sets the startTimestamp and endTimestamp fields, which performQuery later uses to choose
        // the query variant.
        setTimestampRange(query);
        commitDescriptorIndex = openCommitDescriptorIndex();
        this.numberOfEntries = query.getIntParameter(NUMBER_OF_ENTRIES_PARAMETER,
                DEFAULT_NUMBER_OF_ENTRIES);
        userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

        // Must run after commitDescriptorIndex is opened, because the default commit needs the
        // default branch name from it.
        commit = getCommitParameter(query);

        // The entries must be filtered before resolveUsers runs, because resolveUsers copies
        // commits by position.
        List<RepositoryLogEntry> filteredEntries = performQuery(query);

        List<UserResolvedRepositoryLogEntry> userResolvedEntries = resolveUsers(filteredEntries);
        boolean includeFileEntries = query.getBooleanParameter(INCLUDE_LOG_FILE_ENTRIES);
        if (includeFileEntries) {
            augmentEntriesWithLogFileEntries(userResolvedEntries);
        }
        return serializeObjectToHttp(userResolvedEntries, query);
    }

    /**
     * Returns Optional empty if the parameter is not specified or else
     * Optional of the timestamp.
     */
    private static Optional<Long> getTimestampParameter(HttpQuery query,
            String parameterName) {
        // A value that is present but not numeric makes Long.parseLong throw
        // NumberFormatException.
        return Optional.ofNullable(query.getStringParameter(parameterName))
                .map(Long::parseLong);
    }

    /**
     * Sets the {@link #startTimestamp}, {@link #endTimestamp} from the
     * {@code query} parameters.
     */
    private void setTimestampRange(HttpQuery query) {

        boolean includeBounds = query.getBooleanParameter(INCLUDE_BOUNDS_PARAMETER_NAME);
        startTimestamp = getTimestampParameter(query, START_PARAMETER_NAME);
        endTimestamp = getTimestampParameter(query, END_PARAMETER_NAME);

        // Decrement and increment to widen the range, so that a commit lying
        // exactly on a boundary is included
        if (includeBounds) {
            // The bounds are exclusive downstream, so each one is moved outward by one
            // millisecond. For example, start 1000 and end 2000 become 999 and 2001.
            startTimestamp = startTimestamp.map(value -> value = value - 1);
            endTimestamp = endTimestamp.map(value -> value = value + 1);
        }
    }

    private CommitDescriptor getCommitParameter(HttpQuery query) throws BadRequestException, StorageException {

        String commitParameter = query.getStringParameter("t");
        if (commitParameter == null) {
            // Without t, the latest commit on the default branch is used.
            return CommitDescriptor.latestOnBranch(commitDescriptorIndex.getDefaultBranchName());
        }
        return parseCommit(commitParameter);
    }

    /**
     * Returns the timestamps of the revisions in the analysis progress index as
     * strings.
     */
    private HashSet<String> getFilteredRevisions() throws StorageException {
        HashSet<String> filteredRevisions = new HashSet<>();

        for (RevisionAnalysisProgress analysisProgress : openProjectIndex(AnalysisProgressIndex.class,
                null).getProgress()) {
            // Timestamps are stored as strings, since this set is passed in that form to
            // RepositoryLogFilter.
            filteredRevisions.add(Long.toString(analysisProgress.getCommit().getTimestamp()));
        }
        return filteredRevisions;
    }

    /** Creates repository log filter based on http query. */
    private RepositoryLogFilter getCommitFilter(HttpQuery query, UserAliasLookup aliasLookup)
            throws StorageException, BadRequestException {
        String usersString = query.getStringParameter("users");
        Set<String> users = new HashSet<>();
        if (usersString != null) {
            // The value is split on commas as given, so "a,,b" also yields an empty name.
            users.addAll(Arrays.asList(usersString.split(",")));
        }
        String groupsString = query.getStringParameter("groups");
        Set<String> groups = new HashSet<>();
        if (groupsString != null) {
            groups.addAll(Arrays.asList(groupsString.split(",")));
        }
        FindingChurnCountIndex findingChurnCountIndex = openProjectIndex(
                FindingChurnCountIndex.class,
                null);
        CommitAlertIndex commitAlertsIndex = openProjectIndex(CommitAlertIndex.class, null);

        // The filter receives the alias lookup, so user matching can take aliases into account.
        RepositoryLogFilter filter = new RepositoryLogFilter(getFilteredRevisions(),
                findingChurnCountIndex, commitAlertsIndex, users, aliasLookup, groups);
        boolean isPrivacyAware = query.getBooleanParameter(RepositoryLogListingService.PRIVACY_AWARE_PARAMETER);

        filter.setFilteringOptions(query);

        filter.setPrivacyRelatedFilteringInfo(isPrivacyAware, getGlobalStorageSystem(), getPermissions(),
                getUser());

        return filter;
    }

    /**
     * Converts list of {@link RepositoryLogEntry}s to list of
     * {@link UserResolvedRepositoryLogEntry}s and resolves user names and
     * aliases. The order of the input list is not disturbed.
     *
     * @param results
     *            List of {@link RepositoryLogEntry}s
     * @return resolved data.
     */
    private List<UserResolvedRepositoryLogEntry> resolveUsers(List<RepositoryLogEntry> results) {
        List<UserResolvedRepositoryLogEntry> userResolvedEntries = UserResolveUtils.resolveRepositoryLogEntryUsers(
                results, userAliasLookup);

        for (int i = 0; i < results.size(); i++) {
            // The resolved list is assumed to match the input list in size and order, because
            // commits are copied by index.
            userResolvedEntries.get(i).setCommit(results.get(i).getCommit());
        }
        return userResolvedEntries;
    }

    /** Performs the query on the index. */
    private List<RepositoryLogEntry> performQuery(HttpQuery query)
            throws StorageException, BadRequestException {
        RepositoryLogIndex index = openProjectIndex(RepositoryLogIndex.class, null);

        RepositoryLogFilter filter = getCommitFilter(query, userAliasLookup);
        RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters parameters = new RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters(
                index, filter, commitDescriptorIndex);
        // Check which bounds were specified
        if (endTimestamp.isPresent() && startTimestamp.isPresent()) {
            return RepositoryLogIndexUtils.obtainEntriesBetween(
                    startTimestamp.get(), endTimestamp.get(), commit, parameters);
        } else if (startTimestamp.isPresent()) {
            // no end present, return any commits newer then the start
            return RepositoryLogIndexUtils.obtainEntriesNewer(
                    numberOfEntries, startTimestamp.get(), commit, parameters);
        } else {
            // no start present, return commits older than the (optional) end
            return RepositoryLogIndexUtils.obtainEntriesOlder(
                    numberOfEntries, endTimestamp, commit, parameters);
        }
    }

    private void augmentEntriesWithLogFileEntries(List<UserResolvedRepositoryLogEntry> userResolvedEntries)
            throws StorageException {
        // get the commits for each entry, used for index retrieval
        List<CommitDescriptor> allCommits = userResolvedEntries
                .stream()
                .map(CommitAssociatedObjectBase::getCommit)
                .collect(Collectors.toList());

        // Log file entries for all commits are fetched at once, then grouped by commit for lookup.
        RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
        Map<CommitDescriptor, List<RepositoryLogFileEntry>> commitToLogFileEntriesMap = logFileIndex
                .getEntriesByCommits(allCommits).stream().collect(Collectors.groupingBy(
                        CommitAssociatedObjectBase::getCommit));

        for (UserResolvedRepositoryLogEntry logEntry : userResolvedEntries) {
            CommitDescriptor logEntryCommit = logEntry.getCommit();
            List<RepositoryLogFileEntry> logFileEntries = commitToLogFileEntriesMap.get(logEntryCommit);
            // Commits without any log file entries are skipped, and their history list stays
            // unchanged.
            if (logFileEntries == null) {
                continue;
            }
            // A history index is opened per entry at that commit's branch and timestamp, so the
            // history information matches the state at that commit.
            ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
                    HistoryAccessOption.readTimestamp(logEntryCommit.getBranchName(),
                            logEntryCommit.getTimestamp()));
            logEntry.getLogFileHistoryEntries()
                    .addAll(RepositoryLogFileUtils.augmentWithHistoryInformation(logFileEntries,
                            historyIndex));
        }

    }
}
