package com.melnevo.index.issues;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the processors that periodically pull the issues changed since the last run from an issue tracker and
 * store them in the {@link IssueIndex} (the latest state of each issue) and the {@link IssueHistoryIndex} (every
 * reported state with its update time). The connection data come from the account given by the "auth" parameter.
 * <p>
 * The time of the last scan passed to {@link #retrieveAndReportUpdatedIssues(long)} is the latest update time of all
 * issues stored so far, or -1 if none were stored yet. It is only advanced after a run succeeded, so issues of a failed
 * run are retrieved again by the next one.
 */
public abstract class IssueTrackerSynchronizerBase extends SolmeRioProcessorBase {

	/** Passed as the last scan time if no issue was stored yet. */
	private static final long NO_SCAN_TIMESTAMP = -1;

	/** The index holding the current state of each issue. */
	@ASolmeRioFieldParameter(parameter = IssueIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the current issues.")
	public IssueIndex issueIndex;

	/** The index holding all states of the issues. */
	@ASolmeRioFieldParameter(parameter = IssueHistoryIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the issue states over time.")
	public IssueHistoryIndex issueHistoryIndex;

	/** The credentials of all accounts. */
	@ASolmeRioFieldParameter(parameter = ExternalCredentialsIndex.INDEX_NAME, attribute = "r-global", description = "The external credentials index.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** The name of the account holding URL and credentials of the issue tracker. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials", description = "The account of the issue tracker.")
	public String accountIdentifier;

	/**
	 * The update time of the oldest issue states to retrieve for issues that are not stored yet (0: all).
	 */
	@ASolmeRioFieldParameter(parameter = "initial", attribute = "timestamp", optional = true, description = "The change timestamp of the oldest item to retrieve.")
	public long initialTimestamp = 0;

	/** The custom fields to synchronize: their names and whether their content is a user name. */
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** The projects (or products) of the issue tracker to synchronize; all if empty. */
	protected final Set<String> projects = new HashSet<>();

	/** The URL of the issue tracker, from the account. */
	protected String url;

	/** The user name for the issue tracker, from the account. */
	protected String userName;

	/** The password for the issue tracker, from the account. */
	protected String password;

	/** The latest update time of the issues reported in the current run. */
	private long latestReportedUpdate = NO_SCAN_TIMESTAMP;

	/** Adds a custom field to synchronize. */
	@ASolmeRioParameter(name = "custom-field", description = "Adds a custom field to synchronize.")
	public void addCustomField(@ASolmeRioAttribute(name = "name", description = "The name of the field.") String name,
			@ASolmeRioAttribute(name = "is-user", description = "Whether the field holds a user name.") boolean isUser) {
		customFields.add(name, isUser);
	}

	/** Adds a project to synchronize. */
	@ASolmeRioParameter(name = "project", description = "Adds a project (or product) to synchronize. If none is given, all are synchronized.")
	public void addProject(@ASolmeRioAttribute(name = "name", description = "The name of the project.") String project) {
		projects.add(project);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		try {
			readAccount();
			init();

			OptionalLong lastChange = issueIndex.getLastChangeTimestamp();
			long lastScanTimestamp = lastChange.orElse(NO_SCAN_TIMESTAMP);
			latestReportedUpdate = lastScanTimestamp;
			retrieveAndReportUpdatedIssues(lastScanTimestamp);

			if (latestReportedUpdate > lastScanTimestamp) {
				issueIndex.setLastChangeTimestamp(latestReportedUpdate);
			}
		} catch (BugTrackerException | StorageException e) {
			throw new SolmeRioException("Synchronizing issues of account " + accountIdentifier + " failed: "
					+ e.getMessage(), e);
		}
		return null;
	}

	/** Reads URL and credentials of the issue tracker from the account. */
	private void readAccount() throws BugTrackerException, StorageException {
		ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		if (credentials == null) {
			throw new BugTrackerException("Account doesn't exist: " + accountIdentifier);
		}
		if (StringUtils.isEmpty(credentials.uri)) {
			throw new BugTrackerException("URL must not be empty in account " + accountIdentifier);
		}
		url = credentials.uri;
		userName = credentials.username;
		password = credentials.password;
	}

	/** Initializes the connection to the issue tracker, based on {@link #url}, {@link #userName} and {@link #password}. */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Retrieves the issues changed since the given time (-1 if nothing was stored yet) and reports them with
	 * {@link #reportNewIssues(List)}.
	 */
	protected abstract void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException, StorageException;

	/**
	 * Stores the given issue states. The list may hold several states of one issue (e.g. from its history): all go to
	 * the history index, the latest one (by update time) becomes the current state unless a later one is stored
	 * already.
	 */
	public void reportNewIssues(List<MelnevoIssue> issues) throws StorageException {
		if (issues.isEmpty()) {
			return;
		}

		Map<String, MelnevoIssue> latestById = new HashMap<>();
		PairList<Long, MelnevoIssue> history = new PairList<>();
		for (MelnevoIssue issue : issues) {
			history.add(issue.getUpdated(), issue);
			latestById.merge(issue.getId(), issue,
					(first, second) -> second.getUpdated() >= first.getUpdated() ? second : first);
			latestReportedUpdate = Math.max(latestReportedUpdate, issue.getUpdated());
		}

		PairList<String, MelnevoIssue> toStore = new PairList<>();
		List<String> ids = CollectionUtils.sort(latestById.keySet());
		List<MelnevoIssue> storedIssues = issueIndex.getValues(ids);
		for (int i = 0; i < ids.size(); i++) {
			MelnevoIssue issue = latestById.get(ids.get(i));
			MelnevoIssue stored = storedIssues.get(i);
			if (stored == null || stored.getUpdated() <= issue.getUpdated()) {
				toStore.add(ids.get(i), issue);
			}
		}
		issueIndex.setValues(toStore);
		issueHistoryIndex.store(history);
	}

	/** Returns those of the given issue IDs for which no issue is stored yet. */
	public Set<String> filterToUnknownIssues(List<String> issueIds) throws StorageException {
		return CollectionUtils.differenceSet(issueIds, issueIndex.getContainedKeys(issueIds));
	}
}
