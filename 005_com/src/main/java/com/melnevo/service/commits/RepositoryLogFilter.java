package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Class responsible for filtering repository log entries. */
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.COMMIT_TYPES, description = "The commit types for which this service should return commits. If omitted, commits for all types are returned.", methods = {EHttpMethod.GET}),
	@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.COMMIT_ATTRIBUTE, description = "An optional commit attribute to filter commits by. Must be one of ECommitType.", methods = {EHttpMethod.GET})})
public class RepositoryLogFilter {

	/** The commit types. */
	static final String COMMIT_TYPES = "commit-types";

	/** The filter attribute for commits. */
	static final String COMMIT_ATTRIBUTE = "commit-attribute";

	/** URL parameter name for the user to filter the log by. */
	static final String FILTER_USERS_PARAMETER = "users";

	/** URL parameter name for the groups to filter the log by. */
	static final String FILTER_GROUPS_PARAMETER = "groups";

	/** Set of revisions which are marked as filtered */
	private Set<String> filteredRevisions;

	/** The index from which the finding churn counts are read. */
	private FindingChurnCountIndex findingChurnCountIndex;

	/** The index from which the commit alerts are read. */
	private CommitAlertIndex commitAlertsIndex;

	/** The list of users for which commits will be returned. */
	private List<Pattern> userPatterns;

	/** The list of user groups names for which commits will be returned. */
	private List<Pattern> groupPatterns;

	/** The list of users (full names) for which commits will be returned. */
	private Set<String> resolvedUsers;

	/** The commit types to include. */
	private final Set<ECommitType> commitTypes = new HashSet<>();

	/** The commit attribute to filter by. Defaults to all. */
	private ECommitAttribute commitAttribute = ECommitAttribute.IS_ANY_COMMIT;

	/** Flag specifying the usage of project Data Privacy settings to filter log */
	private boolean doFilterByDataPrivacySettings = false;

	/** Only not null if {@link #doFilterByDataPrivacySettings} is true */
	private SchemaAwareStorageSystem storageSystem;

	/** Only not null if {@link #doFilterByDataPrivacySettings} is true */
	private ServicePermissions permissions;

	/** Only not null if {@link #doFilterByDataPrivacySettings} is true */
	private User user;

	/** Resolves commit authors to users and full names. */
	private UserAliasLookup userAliasLookup;

	/**
	 * Constructor.
	 */
	public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex,
							   CommitAlertIndex commitAlertsIndex, UserAliasLookup userAliasLookup) {
		// With empty revision, user and group sets, no entry is removed for revision or author.
		this(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, CollectionUtils.emptySet(),
				userAliasLookup, CollectionUtils.emptySet());
	}

	/**
	 * Constructor which receives all required parameters.
	 */
	/* package */ RepositoryLogFilter(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
									  CommitAlertIndex commitAlertsIndex, Set<String> users, UserAliasLookup userAliasLookup, Set<String> groups) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = commitAlertsIndex;
		// Patterns are case-insensitive and later matched with find, so "bob" matches any author
		// containing "Bob".
		userPatterns = CollectionUtils.map(users, userRegex -> Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE));
		this.userAliasLookup = userAliasLookup;
		// The raw user strings are also resolved to full names, so a filter entry matches either
		// as a pattern or as an exact resolved name.
		resolvedUsers = users.stream().map(userAliasLookup::resolveAliasToFullName).collect(Collectors.toSet());
		groupPatterns = CollectionUtils.map(groups, groupRegex -> Pattern.compile(groupRegex, Pattern.CASE_INSENSITIVE));
	}

	/** Set filtering options based on the query's http parameters. */
	public void setFilteringOptions(HttpQuery query) throws BadRequestException {
		List<String> commitTypeNames = query.getStringListParameter(COMMIT_TYPES);
		if (commitTypeNames == null) {
			// Without the parameter all commit types are kept.
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		} else {
			commitTypes.addAll(
					CollectionUtils.map(commitTypeNames, commitTypName -> EnumUtils.valueOfIgnoreCase(ECommitType.class, commitTypName)));
			// Unknown type names map to null and are dropped silently; if all are unknown the set
			// is empty and every commit is removed.
			commitTypes.removeIf(Objects::isNull);
		}

		String commitAttributeName = query.getStringParameter(COMMIT_ATTRIBUTE);
		if (commitAttributeName != null) {
			// Unlike commit types, an unknown attribute name is rejected with a bad request.
			commitAttribute = EnumUtils.valueOfIgnoreCase(ECommitAttribute.class, commitAttributeName);
			if (commitAttribute == null) {
				throw new BadRequestException("Invalid commit attribute value: " + commitAttributeName);
			}
		}
	}

	/** Set filtering options for registered users at caller's request level */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings, SchemaAwareStorageSystem storageSystem,
											   ServicePermissions permissions, User user) {
		doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/**
	 * Filters and then attributes the given list of commits and returns the result.
	 */
	public <T extends RepositoryLogEntry> List<T> filter(List<T> logEntries) throws StorageException {
		List<T> relevantEntries = getRelevantLogEntries(logEntries);

		// Guards against a null attribute, though setFilteringOptions never leaves it null.
		if (commitAttribute == null) {
			return relevantEntries;
		}

		switch (commitAttribute) {
		case IS_ANY_COMMIT:
			return relevantEntries;
		case HAS_FINDINGS_CHURN:
			return getCommitsWithFindingsChurn(relevantEntries);
		case HAS_ALERTS:
			return getCommitsWithAlerts(relevantEntries);
		default:
			CCSMAssert.fail("Unknown commit attribute: " + commitAttribute);
		}
		// Reached only after the assertion for an unexpected constant.
		return null;
	}

	/** Removes commits from unmatched commit types */
	private <T extends RepositoryLogEntry> void removeCommitsFromUnmatchedTypes(List<T> relevantEntries) {
		relevantEntries
				.removeIf(logEntry -> commitTypes.stream()
						.noneMatch(commitType -> commitType.repositoryLogEntryTest.test(logEntry))
				);
	}

	/** Get all commits that are associated with the defined commit types. */
	private <T extends RepositoryLogEntry> List<T> getRelevantLogEntries(List<T> logEntries)
			throws StorageException {
		// Null entries are dropped first; the later removeIf calls modify this list in place.
		List<T> result = CollectionUtils.filterNullEntries(logEntries);

		// Order matters only for cost: the cheap set lookups run before the storage-backed privacy
		// filter.
		removeFilteredRevisions(result);
		removeLogEntriesOfUnmatchedAuthors(result);
		removeCommitsFromUnmatchedTypes(result);
		return filterByDataPrivacySettings(result);
	}

	/**
	 * Test whether the given log entry is in the result set of
	 * {@link #filter(List)}. Orders of magnitude slower than just calling that
	 * method, but simpler to use in one off tests.
	 */
	/* package */ boolean includeInResults(RepositoryLogEntry entry) throws StorageException {
		// Runs the whole pipeline, including index queries, for one entry.
		return filter(Collections.singletonList(entry)).size() == 1;
	}

	/** Remove the filtered revisions from the give log entries. */
	private <T extends RepositoryLogEntry> void removeFilteredRevisions(List<T> logEntries) {
		if (logEntries.isEmpty()) {
			return;
		}

		// Revisions are matched by the entry's timestamp as a string, not by a revision id.
		logEntries.removeIf(logEntry -> filteredRevisions.contains(String.valueOf(logEntry.getTimestamp())));
	}

	/** Removes all log entries of users which where not selected in a filter list. */
	private <T extends RepositoryLogEntry> void removeLogEntriesOfUnmatchedAuthors(List<T> logEntries) {
		// With no user or group filter configured, every author is kept.
		if (resolvedUsers.isEmpty() && userPatterns.isEmpty() && groupPatterns.isEmpty()) {
			return;
		}

		logEntries.removeIf(logEntry -> {
			String author = logEntry.getAuthor();

			User user = userAliasLookup.resolveAliasToUser(author);
			// Group matching needs the author to resolve to a registered user; unresolved authors
			// can only match by name.
			if (user != null) {
				Set<String> groups = user.getGroupIds();
				if (groupPatterns.stream()
						.anyMatch(groupPattern -> groups.stream().anyMatch(group -> groupPattern.matcher(group).find()))) {
					return false;
				}
			}
			if (resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
				return false;
			}

			// An entry is kept if any group, resolved name or user pattern matches; it is removed
			// only when none do.
			return userPatterns.stream().noneMatch(userPattern -> userPattern.matcher(author).find());
		});
	}

	/** Removes log entries not fitting to the data privacy settings */
	private <T extends RepositoryLogEntry> List<T> filterByDataPrivacySettings(List<T> logEntries)
			throws StorageException {
		// Skipped for an empty list to avoid storage access.
		if (doFilterByDataPrivacySettings && !logEntries.isEmpty()) {
			return RepositoryLogFileUtils
					.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user, userAliasLookup);
		}
		return logEntries;
	}

	/** Get all commits that include a finding churn. */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithFindingsChurn(List<T> logEntries)
			throws StorageException {
		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		// Index positions align with commits: entry i of the result belongs to log entry i; a null
		// means no count is stored.
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
		for (int i = 0; i < logEntries.size(); i++) {
			FindingChurnCount findingChurnCount = findingChurnCounts.get(i);
			if (findingChurnCount != null && findingChurnCount.hasFindingsChurn()) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}

	/** Get all commits that have recorded alerts. */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithAlerts(List<T> logEntries) throws StorageException {
		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		List<CommitAlerts> commitAlerts = commitAlertsIndex.getEntries(commits);
		for (int i = 0; i < logEntries.size(); i++) {
			// Null entries or zero alerts exclude the commit.
			if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}

}
