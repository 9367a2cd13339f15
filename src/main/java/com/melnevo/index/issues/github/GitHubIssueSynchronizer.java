package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.service.IssueService;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Synchronizes the issues of a GitHub repository (given by the URL of the account) into the issue indexes. Pull
 * requests, which GitHub also lists as issues, are skipped. The custom fields "labels" and "milestone" are filled from
 * the labels and the milestone of the issues.
 */
@ASolmeRioProcessor(description = "Synchronizes the issues of a GitHub repository.")
public class GitHubIssueSynchronizer extends IssueTrackerSynchronizerBase {

	/** The GitHub state of closed issues. */
	private static final String STATE_CLOSED = IssueService.STATE_CLOSED;

	/** Name of the custom field holding the labels of an issue. */
	private static final String LABELS_FIELD = "labels";

	/** Name of the custom field holding the milestone of an issue. */
	private static final String MILESTONE_FIELD = "milestone";

	/** The service to access the issues. */
	private IssueService issueService;

	/** Owner of the repository. */
	private String owner;

	/** Name of the repository. */
	private String repositoryName;

	@Override
	protected void init() throws BugTrackerException {
		Optional<Pair<String, String>> repository = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (!repository.isPresent()) {
			throw new BugTrackerException("Invalid repository url: " + url);
		}
		owner = repository.get().getFirst();
		repositoryName = repository.get().getSecond();
		issueService = new IssueService(GitHubUtils.createClient(userName, password, url));
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		Map<String, String> filter = new HashMap<>();
		filter.put(IssueService.FILTER_STATE, "all");
		filter.put(IssueService.FIELD_SORT, IssueService.SORT_UPDATED);
		filter.put(IssueService.FIELD_DIRECTION, IssueService.DIRECTION_ASCENDING);
		long since = Math.max(lastScanTimestamp, initialTimestamp);
		if (since > 0) {
			filter.put(IssueService.FIELD_SINCE, Instant.ofEpochMilli(since).truncatedTo(ChronoUnit.SECONDS).toString());
		}

		List<MelnevoIssue> issues = new ArrayList<>();
		try {
			for (Collection<Issue> page : issueService.pageIssues(owner, repositoryName, filter)) {
				for (Issue issue : page) {
					if (!isPullRequest(issue)) {
						issues.add(convert(issue));
					}
				}
			}
		} catch (NoSuchPageException e) {
			throw new BugTrackerException("Retrieving the issues of " + owner + "/" + repositoryName + " failed: "
					+ e.getMessage(), e);
		}
		reportNewIssues(issues);
	}

	/** Returns whether the issue is a pull request (which the issues API of GitHub lists as well). */
	private static boolean isPullRequest(Issue issue) {
		return issue.getPullRequest() != null && issue.getPullRequest().getHtmlUrl() != null;
	}

	/** Converts a GitHub issue. */
	private MelnevoIssue convert(Issue issue) {
		List<String> fieldNames = new ArrayList<>();
		List<String> fieldValues = new ArrayList<>();
		for (int i = 0; i < customFields.size(); i++) {
			String fieldName = customFields.getFirst(i);
			fieldNames.add(fieldName);
			fieldValues.add(getCustomFieldValue(issue, fieldName));
		}
		return new MelnevoIssue(String.valueOf(issue.getNumber()), issue.getTitle(), getLogin(issue.getAssignee()),
				getLogin(issue.getUser()), issue.getBody(), getTime(issue.getCreatedAt()), getTime(issue.getUpdatedAt()),
				issue.getState(), STATE_CLOSED.equals(issue.getState()), issue.getHtmlUrl(), fieldNames, fieldValues,
				null);
	}

	/** Returns the value of the custom field for the issue (empty for unknown fields). */
	private static String getCustomFieldValue(Issue issue, String fieldName) {
		if (LABELS_FIELD.equalsIgnoreCase(fieldName) && issue.getLabels() != null) {
			List<String> labels = new ArrayList<>();
			for (Label label : issue.getLabels()) {
				labels.add(label.getName());
			}
			return String.join(", ", labels);
		}
		if (MILESTONE_FIELD.equalsIgnoreCase(fieldName) && issue.getMilestone() != null) {
			return issue.getMilestone().getTitle();
		}
		return "";
	}

	/** Returns the login of the user, or null. */
	private static String getLogin(User user) {
		if (user == null) {
			return null;
		}
		return user.getLogin();
	}

	/** Returns the time in milliseconds, or 0 for a missing date. */
	private static long getTime(Date date) {
		if (date == null) {
			return 0;
		}
		return date.getTime();
	}
}
