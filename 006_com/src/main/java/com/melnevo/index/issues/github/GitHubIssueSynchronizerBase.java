/*
 * Fetches GitHub issues for one repository and turns them into MelnevoIssue objects. Subclasses
 * must set gitHubClient and supply the repository owner and name before retrieveUpdatedItems runs.
 * That method asks the issues endpoint for issues of every state changed since the last scan. It
 * drops pull requests and anything not updated strictly after the timestamp, then converts the
 * rest with convertIssue. determineStandardFieldTypeMappings declares the stored types of the
 * fields convertIssue fills.
 */
package com.melnevo.index.issues.github;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.MelnevoIssueSynchronizerBase;
import com.melnevo.wia.MelnevoIssue;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Synchronizes issues from GitHub.
 */
public abstract class GitHubIssueSynchronizerBase extends MelnevoIssueSynchronizerBase {

	private static final String SINCE_FILTER_NAME = "since";

	private static final String STATE_FILTER_NAME = "state";

	private static final String STATE_ALL_VALUE = "all";

	/**
	 * Assigned by subclasses during init; retrieveUpdatedItems builds its IssueService from it.
	 */
	protected GitHubClient gitHubClient;

	/** {@inheritDoc} */
	@Override
	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("title", EKeyedObjectType.STRING);
		addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
		addFieldTypeMapping("body", EKeyedObjectType.STRING);
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
		addFieldTypeMapping("state", EKeyedObjectType.STRING);
		addFieldTypeMapping("labels", EKeyedObjectType.STRING_LIST);
	}

	/**
	 * Formats the lastScanTimestamp as ISO offset date time in the system time zone for use in the filterData. Negative
	 * timestamps are treated as 0.
	 */
	protected static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
		// Clamping makes negative values mean the epoch; for example -5 becomes 0, which formats
		// as "1970-01-01T00:00:00Z" when the system zone is UTC.
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/** Transfer an issue to Melnevo's data structure. */
	protected MelnevoIssue convertIssue(Issue issue) {
		// The issue number is both the external ID and the URL suffix; for number 42 the URL is
		// the inherited url followed by "/issues/42".
		String issueId = Long.toString(issue.getNumber());

		String issueUrl = url + "/issues/" + issueId;
		// Unassigned issues, and issues without an author, get an empty login name instead of
		// null.
		String assignee = getLoginName(issue.getAssignee());
		String author = getLoginName(issue.getUser());

		// An issue counts as closed exactly when it has a closing date; the two lists are empty
		// and the last argument is null.
		return new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, issueId), issue.getTitle(),
				assignee, author, issue.getBody(), issue.getCreatedAt()
				.getTime(), issue.getUpdatedAt()
				.getTime(), issue.getState(), issue.getClosedAt() != null, issueUrl, Collections.emptyList(),
				Collections.emptyList(),
				null);
	}

	/** Extracts the user's login name from the given {@link org.eclipse.egit.github.core.User} object. */
	private static String getLoginName(User user) {
		// An empty string stands in for a null user, so callers never receive null.
		String loginName = "";
		if (user != null) {
			loginName = user.getLogin();
		}
		return loginName;
	}

	/** {@inheritDoc} */
	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		IssueService issueService = new IssueService(gitHubClient);

		Map<String, String> filterData = new HashMap<>();
		// GitHub expects "since" as an ISO 8601 timestamp, hence the formatted value.
		filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(lastScanTimestamp));
		filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE); // "state=open" would be the default which is not what we need

		try {
			List<Issue> issues =
					issueService.getIssues(getRepositoryUser(), getRepositoryName(), filterData);
			// The timestamp check is strict, so an issue updated exactly at lastScanTimestamp is
			// dropped.
			List<MelnevoIssue> melnevoIssues = CollectionUtils.filterAndMap(issues, issue -> {
				// The issue endpoint also returns pull requests, which are excluded here. Additionally, only issues
				// updated after the last scan are kept.
				return issue.getPullRequest() == null && issue.getUpdatedAt()
						.getTime() > lastScanTimestamp;
			}, this::convertIssue);

			// Deleted items are never reported here, so the second part of the result is always an
			// empty map.
			return new WorkItemUpdateResult<>(melnevoIssues, Collections.emptyMap());
		} catch (IOException e) {
			// I/O failures are wrapped with their message so callers handle only
			// BugTrackerException.
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		}
	}

	protected abstract String getRepositoryUser();

	protected abstract String getRepositoryName();

}
