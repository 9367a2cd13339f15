package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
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
import org.solmerio.engine.index.shared.ECommitType;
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

@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.COMMIT_TYPES, description = "The "
				+ "commit types for which this service should return commits. " + "If omitted, commits for all types are returned.", methods = {
						EHttpMethod.GET }),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFilter.COMMIT_ATTRIBUTE, description = "An "
				+ "optional commit attribute to filter commits by. " + "Must be one of ECommitType.", methods = {
						EHttpMethod.GET }) })
public class RepositoryLogFilter {

	/** Commit types */
	static final String COMMIT_TYPES = "commit-types";

	/** Commit attribute */
	static final String COMMIT_ATTRIBUTE = "commit-attribute";

	/**
	 * Filter parameter identifying list of users for which to include uploads
	 * (may contain regexes). The default is to display history of all users.
	 */
	static final String FILTER_USERS_PARAMETER = "users";

	/**
	 * Filter parameter identifying list of groups for which to include uploads
	 * (may contain regexes). As for {@link #FILTER_USERS_PARAMETER}, includes
	 * history of all users by default.
	 */
	static final String FILTER_GROUPS_PARAMETER = "groups";

	/** Revision timestamps to exclude from the results */
	private Set<String> filteredRevisions;

	/** The churn count index. Can be null. */
	private FindingChurnCountIndex findingChurnCountIndex;

	/** The commit alerts index. Can be null. */
	private CommitAlertIndex commitAlertsIndex;

	/** Patterns for user filter */
	private List<Pattern> userPatterns;

	/** Patterns for group filter */
	private List<Pattern> groupPatterns;

	/** Resolved user filters */
	private Set<String> resolvedUsers;

	/** Commit types */
	private final Set<ECommitType> commitTypes = new HashSet<>();

	/** Commit attribute */
	private ECommitAttribute commitAttribute = ECommitAttribute.IS_ANY_COMMIT;

	/** Whether to filter log entries by data privacy settings. */
	private boolean doFilterByDataPrivacySettings = false;

	/** Storage system used for data privacy filtering. */
	private SchemaAwareStorageSystem storageSystem;

	/** Permissions used for data privacy filtering. */
	private ServicePermissions permissions;

	/** The user used for data privacy filtering. */
	private User user;

	/** Lookup for resolving user aliases. */
	private UserAliasLookup userAliasLookup;

	/**
	 * Constructor without revision, user or group filters. It does not require
	 * any data privacy information.
	 */
	public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex, CommitAlertIndex alertsIndex, UserAliasLookup userAliasLookup) {
		this(CollectionUtils.emptySet(),
				findingChurnCountIndex,
				alertsIndex,
				CollectionUtils.emptySet(),
				userAliasLookup,
				CollectionUtils.emptySet());
	}

	/** Constructor with explicit revision, user and group filters. */
	/* package */ RepositoryLogFilter(Set<String> filteredRevisions,
			FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex alertsIndex,
			Set<String> users,
			UserAliasLookup userAliasLookup, Set<String> groups) {
		// The sets are kept as given, not copied.
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = alertsIndex;

		userPatterns = CollectionUtils.map(users, userRegex -> Pattern.compile(userRegex,
				Pattern.CASE_INSENSITIVE));

		this.userAliasLookup = userAliasLookup;

		// Raw user strings, possibly regexes, are also resolved as aliases. A plain name then
		// matches by full name even when it differs from the log author string.
		resolvedUsers = users.stream()
				.map(userAliasLookup::resolveAliasToFullName)
				.collect(Collectors.toSet());

		groupPatterns = CollectionUtils.map(groups, groupRegex -> Pattern.compile(groupRegex,
				Pattern.CASE_INSENSITIVE));
	}

	/**
	 * Sets the filtering options using the {@link #COMMIT_TYPES} and
	 * {@link #COMMIT_ATTRIBUTE} service parameters.
	 */
	public void setFilteringOptions(HttpQuery query) throws BadRequestException {
		List<String> commitTypeNames = query.getStringListParameter(COMMIT_TYPES);
		if (commitTypeNames == null) {
			// Omitting the parameter means all commit types. An empty list, however, keeps none
			// and removes every entry.
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		} else {
			commitTypes
					.addAll(CollectionUtils.map(commitTypeNames,
							commitTypName -> EnumUtils.valueOfIgnoreCase(ECommitType.class,
									commitTypName
							)));
			// Remove invalid values (which maps to null)
			commitTypes.removeIf(Objects::isNull);
		}

		String commitAttributeName = query.getStringParameter(COMMIT_ATTRIBUTE);
		if (commitAttributeName != null) {
			commitAttribute = EnumUtils.valueOfIgnoreCase(ECommitAttribute.class, commitAttributeName);
			if (commitAttribute == null) {
				throw new BadRequestException("Invalid commit attribute value: " + commitAttributeName);
			}
		}
	}

	/** Sets necessary information for data privacy-related filter logic. */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings, SchemaAwareStorageSystem storageSystem, ServicePermissions permissions, User user) {
		doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/**
	 * Filters the given list of log entries according to the filtering options
	 * in this class.
	 */
	public <T extends RepositoryLogEntry> List<T> filter(List<T> logEntries) throws StorageException {
		// Cheap in-memory filters run first. The index lookups below see only the surviving
		// entries.
		List<T> relevantEntries = getRelevantLogEntries(logEntries);

		// Cannot normally happen: the field starts as IS_ANY_COMMIT, and setFilteringOptions
		// throws before leaving it null.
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
				return null;
		}
	}

	/**
	 * Removes commits from the relevant log entries that are not of the type to include in the results.
	 */
	private <T extends RepositoryLogEntry> void removeCommitsFromUnmatchedTypes(List<T> relevantEntries) {
		// An entry is kept if it has at least one of the selected types.
		relevantEntries.removeIf(logEntry -> CollectionUtils.intersectionSet(commitTypes, logEntry.getCommitTypes())
				.isEmpty());
	}

	/**
	 * Performs the default filtering operations on the log entries of a certain branch/timestamp combination.
	 */
	private <T extends RepositoryLogEntry> List<T> getRelevantLogEntries(List<T> logEntries) throws StorageException {
		// Works on a new list, so the removeIf calls below never touch the caller's list. The
		// caller's list may be immutable, such as the singleton list in includeInResults.
		List<T> result = CollectionUtils.filterNullEntries(logEntries);
		removeFilteredRevisions(result);
		removeLogEntriesOfUnmatchedAuthors(result);
		removeCommitsFromUnmatchedTypes(result);
		return filterByDataPrivacySettings(result);
	}

	/**
	 * Returns whether the given log entry matches all criteria, so needs to be shown in the commit history. This runs
	 * {@link #filter(List)} on a single-element list, so it should be avoided when checking a large number of entries.
	 */
	/* package */ boolean includeInResults(RepositoryLogEntry entry) throws StorageException {
		return filter(Collections.singletonList(entry)).size() == 1;
	}

	/**
	 * Removes entries whose revision timestamp is contained in the filtered
	 * revisions.
	 */
	private <T extends RepositoryLogEntry> void removeFilteredRevisions(List<T> logEntries) {
		if (logEntries.isEmpty()) {
			return;
		}

		// Filtered revisions are timestamp strings, compared against String.valueOf of the entry
		// timestamp.
		logEntries.removeIf(logEntry -> filteredRevisions.contains(String.valueOf(logEntry.getTimestamp())));
	}

	/**
	 * Remove all {@link RepositoryLogEntry}s with authors not matching the given users or groups filters.
	 */
	private <T extends RepositoryLogEntry> void removeLogEntriesOfUnmatchedAuthors(List<T> logEntries) {
		// With no filters set, all authors are kept.
		if (resolvedUsers.isEmpty() && userPatterns.isEmpty() && groupPatterns.isEmpty()) {
			return;
		}

		// An entry is kept if any one of these matches: a group pattern against the resolved
		// user's groups, the author's resolved full name, or a user pattern against the raw
		// author. Patterns use find, so they match substrings case-insensitively.
		logEntries.removeIf(logEntry -> {
			String author = logEntry.getAuthor();

			User user = userAliasLookup.resolveAliasToUser(author);
			if (user != null) {
				Set<String> groups = user.getGroupIds();
				if (groupPatterns.stream()
						.anyMatch(groupPattern -> groups.stream()
								.anyMatch(group -> groupPattern.matcher(group).find()))) {
					return false;
				}
			}

			// If fixed user was still resolved
			if (resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
				return false;
			}

			// Try user patterns
			return userPatterns.stream().noneMatch(userPattern -> userPattern.matcher(author).find());
		});
	}

	private <T extends RepositoryLogEntry> List<T> filterByDataPrivacySettings(List<T> logEntries) throws StorageException {
		// Privacy filtering runs only after setPrivacyRelatedFilteringInfo enabled it. The
		// storage, permissions and user it uses are null until then.
		if (doFilterByDataPrivacySettings && !logEntries.isEmpty()) {
			return RepositoryLogFileUtils.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user, userAliasLookup);
		} else {
			return logEntries;
		}
	}

	/** Remove entries that lack findings churn */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithFindingsChurn(List<T> logEntries)
			throws StorageException {
		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		// Results are matched to entries by position, so the index must return one element per
		// commit, in order, with null where there is no data. A null index, allowed by the field,
		// throws here when this attribute is requested.
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
		for (int i = 0; i < logEntries.size(); i++) {
			FindingChurnCount findingChurnCount = findingChurnCounts.get(i);
			if (findingChurnCount != null && findingChurnCount.hasFindingsChurn()) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}

	/** Remove entries that lack alerts */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithAlerts(List<T> logEntries)
			throws StorageException {
		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		List<CommitAlerts> commitAlerts = commitAlertsIndex.getEntries(commits);
		for (int i = 0; i < logEntries.size(); i++) {
			// Commits with no alert record, or with zero alerts, are dropped. The same position
			// rule and null-index failure apply as for churn.
			if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}
}
