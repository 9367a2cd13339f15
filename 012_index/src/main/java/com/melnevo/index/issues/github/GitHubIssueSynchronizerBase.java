/*
 * Shared retrieval logic for GitHub issue synchronizers. Subclasses must set gitHubClient and
 * supply getRepositoryIdentifier in their init before retrieval runs. retrieveUpdatedItems builds
 * an "updated after" bound from the scan timestamps, fetches matching issues from the client and
 * converts each one to a MelnevoIssue. Each converted issue is added to the result builder.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.MelnevoIssueSynchronizerBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.issues.github.client.model.GitHubIssue;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import org.solmerio.engine.index.shared.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Common base class for GitHub synchronizers.
 */
public abstract class GitHubIssueSynchronizerBase extends MelnevoIssueSynchronizerBase {

	/**
	 * Set by subclass init; stays null until then.
	 */
	protected GitHubIssueClient gitHubClient;

	/**
	 * Registers the six issue fields that are indexed, with their storage types.
	 */
	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("title", EKeyedObjectType.STRING);
		addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
		addFieldTypeMapping("body", EKeyedObjectType.STRING);
		addFieldTypeMapping("created_at", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated_at", EKeyedObjectType.DATE);
		addFieldTypeMapping("state", EKeyedObjectType.STRING);
	}

	private static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
		// Replace values less than 0 with 0, which corresponds to UNIX timestamp "1970-01-01T01:00:00+01:00".
		// This is safe to do, as we only use the lastScanTimestamp to create a lower bound for the "updated_at" field.
		// 0 is a valid lower bound for that.
		// For all other fields, the `startTimestamp` is used.
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		// Example: -5 is clamped to 0; a value of 1000 on a host whose default zone is UTC formats
		// as "1970-01-01T00:00:01Z".
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		// The offset depends on the host's default zone, but the formatted instant is the same
		// everywhere.
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/**
	 * The issue number becomes the id, and the link is getUrl() plus "/issues/" plus that number.
	 * The update time is raised to lowerBoundary: updatedAt 1000 ms with a lowerBoundary of 5000
	 * gives 5000. An issue counts as closed whenever closedAt is non-null, whatever its state
	 * string says.
	 */
	private MelnevoIssue convertIssue(GitHubIssue issue, long lowerBoundary) {
		String issueId = Long.toString(issue.number());
		String issueUrl = this.getUrl() + "/issues/" + issueId;

		String assignee = getLoginName(issue.assignee());
		String author = getLoginName(issue.user());

		return new MelnevoIssue(new MelnevoIssueId(connectorId, issueId), issue.title(), assignee, author,
				issue.body(), parseTimestamp(issue.createdAt()), Math.max(parseTimestamp(issue.updatedAt()), lowerBoundary),
				issue.state(), issue.closedAt() != null, issueUrl, Collections.emptyList(), Collections.emptyList(), null);
	}

	/**
	 * Expects an ISO-8601 instant; malformed input throws DateTimeParseException, a runtime
	 * exception that retrieveUpdatedItems rethrows unchanged.
	 */
	private static Long parseTimestamp(String timestamp) {
		return Instant.parse(timestamp).toEpochMilli();
	}

	private static String getLoginName(@Nullable GitHubUser user) {
		// An issue with no assignee or user yields an empty login name.
		if (user == null) {
			return "";
		}
		return user.getLogin();
	}

	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
														long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder<MelnevoIssue> resultBuilder = resultBuilder();
		// The later of the two bounds wins: lastScanTimestamp 0 and onlyItemsChangedAfterTimestamp
		// 500 give 500.
		long minimumChangeTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		String updatedAfter = getFormattedLastScanTimestamp(minimumChangeTimestamp);
		try {
			// A one-element stream lets the checked client call run inside flatMap; startTimestamp
			// is the floor for each issue's update time.
			IStreamWithException.of(Exception.class, List.of(getRepositoryIdentifier()))
					.flatMap(repositoryIdentifiers -> gitHubClient.getIssues(getRepositoryIdentifier(), updatedAfter))
					.map(issue -> this.convertIssue(issue, startTimestamp))
					.forEach(resultBuilder::addItem);
			return resultBuilder.build();
		} catch (ServiceCallException e) {
			// Only service failures are wrapped. Storage and runtime exceptions pass through
			// unchanged, and any other checked exception becomes an AssertionError.
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		} catch (StorageException | RuntimeException e) {
			// rethrow runtime exceptions and storage exceptions as they are as they require custom
			// handling in TS
			throw e;
		} catch (Exception e) {
			// this exception should never be thrown
			throw new AssertionError("Unexpected Exception", e);
		}
	}

	/**
	 * Identifies the repository passed to the client; each subclass provides it from its own
	 * configuration.
	 */
	protected abstract PlatformRepositoryIdentifier getRepositoryIdentifier();

}
