/*
 * Periodically pulls changed and deleted work items from an external issue tracker and turns them
 * into timestamped commits on a branch derived from the connector id. Each run first reloads the
 * newest imported timestamp from the temp index, which decides both the parent commit and the
 * lower bound for accepted changes. Without a scheduling commit it only returns a hint commit one
 * past that timestamp. With a newer scheduling commit it reads credentials, asks the subclass for
 * changes, groups them by timestamp and either writes them straight into the work item and history
 * indexes or stores them per commit in the temp index as a commit chain. A scheduling commit at or
 * before the stored timestamp is one such stored commit, and its changes are reported to the
 * changes index.
 */
package com.melnevo.index.issues;

import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Subclasses supply the tracker access through init and retrieveUpdatedItems and the two target
 * indexes through getWorkItemIndex and getIssueHistoryIndex; init can rely on url, userName and
 * password already being set by initialize.
 */
public abstract class IssueTrackerSynchronizerBase<T extends MelnevoIssue>
		extends PeriodicAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The project key to import, e.g. "TS" */
	public static final String PROJECT_PARAMETER = "project";

	/** The custom field used to store spec items for Jira. */
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";

	/**
	 * The timestamp since when pre-existing work items should be downloaded in
	 * the initial update run (time stamp 1). During each update run, all items
	 * will be collected that changed since the last update run or after that
	 * `initial-timestamp`.
	 * */
	public static final String INITIAL_TIMESTAMP_PARAMETER = "initial-timestamp";

	/** The id of the spec item connector. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The polling interval in seconds. */
	public static final String POLLING_INTERVAL_SECONDS_PARAMETER = "polling-interval-seconds";

	/** Data is requested from 0, i.e. 1970-01-01 00:00:00 (=epoch) */
	public static final long INITIAL_TIMESTAMP_VALUE = 0;

	/**
	 * Mapped to the branch name of every produced commit and used as the first part of each
	 * MelnevoIssueId built in filterToUnknownIssuesByExternalId.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	@StepParameter(POLLING_INTERVAL_SECONDS_PARAMETER)
	protected long pollingIntervalSeconds;

	@StepParameter(value = CUSTOM_FIELD_PARAMETER, optional = true)
	protected final PairList<String, Boolean> customFields = new PairList<>();

	@StepParameter(value = PROJECT_PARAMETER, optional = true)
	protected final Set<String> projects = new HashSet<>();

	/**
	 * Lower bound applied in handleUpdatesBeforeLastScanTimestamp, so changes older than it are
	 * dropped even on the very first run.
	 */
	@StepParameter(value = INITIAL_TIMESTAMP_PARAMETER, optional = true)
	protected long initialTimestamp = INITIAL_TIMESTAMP_VALUE;

	/**
	 * Key for the credentials lookup; also quoted in the error messages when the account is
	 * missing or has no URL.
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Holds the newest imported timestamp (getLastChange/setLastChange) and, on the branched path,
	 * the change list stored for each produced commit.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "temp-spec-items")
	private TempWorkItemIndex tempWorkItemIndex;

	/**
	 * Receives the repository change entries built when an already stored scheduling commit is
	 * processed.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-specitemchanges")
	private SpecItemChangesIndex changesIndex;

	/** The issue tracker URL e.g. https://example.com/ */
	protected String url;
	/** The issue tracker username */
	protected String userName;
	/** The issue tracker password */
	protected String password;
	/** The time when the current import started */
	private Instant currentImportStart;
	/**
	 * Reloaded at the start of every run; 0 means nothing was imported yet, in which case
	 * getParent yields no parent.
	 */
	private long originalLastScanTimestamp = 0;

	/**
	 * Updated items carry their own timestamp through getUpdated, while deletions carry theirs as
	 * the map value because only the id is known.
	 */
	public record WorkItemUpdateResult<T extends MelnevoIssue>(List<T> updatedItems,
																 Map<MelnevoIssueId, Long> deletedItemsWithTimestamp) {

		/**
		 * Only null is rejected; empty collections are valid and make isEmpty true.
		 */
		public WorkItemUpdateResult {
			CCSMAssert.isNotNull(updatedItems, () -> String.format("Expected \"%s\" to be not null", "updatedItems"));
			CCSMAssert.isNotNull(deletedItemsWithTimestamp,
					() -> String.format("Expected \"%s\" to be not null", "deletedItemsWithTimestamp"));
		}

		/**
		 * True only when there are neither updates nor deletions, in which case the run produces
		 * no commit.
		 */
		public boolean isEmpty() {
			return updatedItems.isEmpty() && deletedItemsWithTimestamp.isEmpty();
		}
	}

	/** Reads credentials and configuration from the account index */
	private ExternalCredentials getExternalCredentials() throws RepositoryException {
		// A storage failure during lookup is rethrown as RepositoryException, which
		// executeAndReturnCommitResult catches and logs instead of failing the step.
		try {
			ExternalCredentials externalCredentials = externalCredentialsIndex
					.getExternalCredentials(accountIdentifier);
			return externalCredentials;
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.", e);
		}
	}

	/**
	 * Imports all issues that have been updated since the last import and
	 * returns the CommitDescriptor.
	 */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		// Must run first, because getParent and the comparison with the scheduling commit both
		// read the loaded value.
		loadLastScanTimestamp();

		String branchName = SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(connectorId);
		CommitDescriptor parent = getParent(branchName);

		// No scheduling commit yet: answer only with a hint. For a stored timestamp of 500 the
		// hint is a commit at 501 with parent 500; for 0 it is a commit at 1 with no parent.
		if (getSchedulingCommit() == null) {
			ParentedCommitDescriptor schedulingHint = new ParentedCommitDescriptor(
					new CommitDescriptor(branchName, originalLastScanTimestamp + 1), asCommitList(parent));
			return new RichCommitDescriptor(schedulingHint, asCommitList(parent), Collections.singletonList(schedulingHint), Collections.emptyList());
		}

		// A newer scheduling commit means a fresh pull is due; an equal or older one was produced
		// by an earlier run and only needs its stored changes reported.
		if (getSchedulingCommit().getTimestamp() > originalLastScanTimestamp) {
			try {
				initialize();
				WorkItemUpdateResult<T> updateResult = retrieveUpdatedItems(originalLastScanTimestamp);
				if (updateResult.isEmpty()) {
					// Returning null signals that no commit was produced.
					return null;
				}
				return processUpdatedItems(branchName, parent, updateResult);
			} catch (BugTrackerException | RepositoryException e) {
				// Tracker and account errors are logged with their cause and turned into a null
				// result, so the step yields no commit and the stored timestamp stays unchanged.
				LOGGER.error("Error updating issues: " + e.getMessage(), e);
				if (e.getCause() != null) {
					LOGGER.error("Caused by : " + e.getCause().getMessage(), e.getCause());
				}
				return null;
			}
		} else {
			// The scheduling commit was already imported: report its stored changes.
			List<TempWorkItemIndex.WorkItemChange> workItemChanges = tempWorkItemIndex.getChangesForCommit(getSchedulingCommit());
			List<RepositoryChangeEntry> changes = buildRepositoryChangeEntries(workItemChanges);
			changesIndex.addChangedFiles(changes);
			return getSchedulingCommit();
		}
	}

	/**
	 * Direct writes are used only when the work item index class is not annotated with the
	 * BRANCHED storage option; otherwise changes go through the temp index and commit chain.
	 */
	private boolean shouldUpdateIndexDirectly() {
		return Arrays.stream(getWorkItemIndex().getClass().getAnnotation(Index.class).options())
				.noneMatch(EStorageOption.BRANCHED::equals);
	}

	/**
	 * Each stored change becomes an entry keyed by the issue's uniform path, with the update or
	 * deletion timestamp as revision, all attached to the scheduling commit.
	 */
	private List<RepositoryChangeEntry> buildRepositoryChangeEntries(List<TempWorkItemIndex.WorkItemChange> workItemChanges) throws StorageException {
		List<RepositoryChangeEntry> changes = new ArrayList<>();
		for (TempWorkItemIndex.WorkItemChange workItemChange : workItemChanges) {
			String revision;
			ERepositoryChangeType changeType;
			UniformPath path;
			switch (workItemChange.getChangeType()) {
				case UPDATE:
					MelnevoIssue updatedItem = workItemChange.getUpdatedItem();
					revision = String.valueOf(updatedItem.getUpdated());
					// ADD when the work item index does not hold the id yet, EDIT when it does.
					changeType = determineRepositoryChangeType(updatedItem);
					path = updatedItem.getUniformPath();
					break;
				case DELETION:
					revision = String.valueOf(workItemChange.getDeletionTimestamp());
					changeType = ERepositoryChangeType.DELETE;
					// A deletion only knows the id, so the path has to come from the stored issue;
					// ids missing from the index are skipped with a warning.
					T previousIssue = getWorkItemIndex().getIssue(workItemChange.getWorkItemId());
					if (previousIssue == null) {
						LOGGER.warn("Cannot delete not present issue {} at {}", workItemChange.getWorkItemId(), getSchedulingCommit());
						continue;
					}
					path = previousIssue.getUniformPath();
					break;
				default:
					throw new UnsupportedOperationException("Unexpected value: " + workItemChange.getChangeType());
			}
			changes.add(new RepositoryChangeEntry(path.toString(), revision, changeType, getSchedulingCommit()));
		}
		return changes;
	}

	/**
	 * A null parent gives an empty list, so the first commit of a branch has no parents.
	 */
	private static @NonNull List<CommitDescriptor> asCommitList(@Nullable CommitDescriptor commit) {
		if (commit == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(commit);
	}

	private @NonNull ERepositoryChangeType determineRepositoryChangeType(MelnevoIssue item) throws StorageException {
		ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
		if (getWorkItemIndex().getIssue(item.getId()) != null) {
			changeType = ERepositoryChangeType.EDIT;
		}
		return changeType;
	}

	private CommitDescriptor processUpdatedItems(String branchName, CommitDescriptor parent, WorkItemUpdateResult<T> updateResult) throws StorageException {
		// The TreeMap orders timestamps ascending, which the later loops rely on for chaining
		// commits chronologically and for lastKey being the newest timestamp.
		SortedMap<Long, List<TempWorkItemIndex.WorkItemChange>> itemsPerCommit = new TreeMap<>(groupToChangesByCommit(updateResult));

		// Mutates itemsPerCommit, so the emptiness check below sees what remains after old changes
		// were dropped.
		handleUpdatesBeforeLastScanTimestamp(itemsPerCommit);
		if (itemsPerCommit.isEmpty()) {
			return null;
		}

		if (shouldUpdateIndexDirectly()) {
			return updateWorkItemIndex(itemsPerCommit);
		} else {
			return updateTempWorkItemIndex(branchName, parent, itemsPerCommit);
		}
	}

	/**
	 * Builds a linear chain with one commit per timestamp. With parent 500 and timestamps 600 and
	 * 700 it stores commit 600 (parent 500) and 700 (parent 600), then returns a descriptor for
	 * 700 listing both as scheduling hints; their stored changes are reported later when they come
	 * back as scheduling commits.
	 */
	private RichCommitDescriptor updateTempWorkItemIndex(String branchName, CommitDescriptor parent, SortedMap<Long, List<TempWorkItemIndex.WorkItemChange>> itemsPerCommit) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		for (Map.Entry<Long, List<TempWorkItemIndex.WorkItemChange>> commitWithChanges : itemsPerCommit.entrySet()) {
			long timestamp = commitWithChanges.getKey();
			CommitDescriptor commit = new RichCommitDescriptor(new CommitDescriptor(branchName, timestamp),
					asCommitList(parent), Collections.emptyList(), Collections.emptyList());
			schedulingHints.add(commit);

			tempWorkItemIndex.storeChangesForCommit(commit, commitWithChanges.getValue());
			parent = commit;
		}
		// Moves the stored timestamp to the newest commit so the next run uses it as parent and
		// lower bound.
		tempWorkItemIndex.setLastChange(itemsPerCommit.lastKey());
		return new RichCommitDescriptor(parent, Collections.emptyList(), schedulingHints, schedulingHints);
	}

	/**
	 * Folds all timestamps into a final state per id: iterating ascending, a later update cancels
	 * an earlier deletion and a later deletion cancels an earlier update. History keeps every
	 * step, e.g. update of A at 600 then deletion at 700 removes A from the index while history
	 * gets the update at 600 and a removal at 700.
	 */
	private CommitDescriptor updateWorkItemIndex(SortedMap<Long, List<TempWorkItemIndex.WorkItemChange>> itemsPerCommit) throws StorageException {
		Map<MelnevoIssueId, T> itemsToStore = new HashMap<>();
		Set<MelnevoIssueId> itemsToDelete = new HashSet<>();
		PairList<Long, T> historyEntries = new PairList<>();
		Map<Long, List<MelnevoIssueId>> historyDeletions = new HashMap<>();
		for (Map.Entry<Long, List<TempWorkItemIndex.WorkItemChange>> entry : itemsPerCommit.entrySet()) {
			long timestamp = entry.getKey();
			IssueTrackerContentUpdaterBase.GroupedWorkItemChanges<T> groupedWorkItemChanges = IssueTrackerContentUpdaterBase.groupChangesIntoUpdatesAndDeletions(entry.getValue());
			for (T updatedItem : groupedWorkItemChanges.updatedItems()) {
				itemsToDelete.remove(updatedItem.getId());
				itemsToStore.put(updatedItem.getId(), updatedItem);
				historyEntries.add(timestamp, updatedItem);
			}
			for (MelnevoIssueId deletedItemId : groupedWorkItemChanges.deletedItemIds()) {
				itemsToStore.remove(deletedItemId);
				itemsToDelete.add(deletedItemId);
				historyDeletions.computeIfAbsent(timestamp, ignored -> new ArrayList<>()).add(deletedItemId);
			}
		}
		IssueIndexBase<T> workItemIndex = getWorkItemIndex();
		// The store map and delete set are disjoint by construction, so the two calls never act on
		// the same id.
		workItemIndex.setIssues(itemsToStore.values());
		workItemIndex.removeIssues(itemsToDelete);

		IIssueHistoryIndex<T> historyIndex = getIssueHistoryIndex();
		historyIndex.store(historyEntries);
		for (Map.Entry<Long, List<MelnevoIssueId>> entry : historyDeletions.entrySet()) {
			historyIndex.remove(entry.getValue(), entry.getKey());
		}
		tempWorkItemIndex.setLastChange(itemsPerCommit.lastKey());
		// No new commits are created here; the scheduling commit itself is returned.
		return getSchedulingCommit();
	}

	/**
	 * Drops changes older than the minimum timestamp to avoid rollbacks.
	 */
	private void handleUpdatesBeforeLastScanTimestamp(SortedMap<Long, List<TempWorkItemIndex.WorkItemChange>> itemsPerCommit) {
		// Example: stored timestamp 500 and initialTimestamp 0 give a minimum of 501, so keys such
		// as 480 and 500 fall into the head map; with stored 0 and initialTimestamp 1000 the
		// minimum is 1000.
		long minimumTimestamp = Math.max(originalLastScanTimestamp + 1, initialTimestamp);
		SortedMap<Long, List<TempWorkItemIndex.WorkItemChange>> changesBeforeLastScanTimestamp = itemsPerCommit.headMap(minimumTimestamp);
		if (!changesBeforeLastScanTimestamp.isEmpty()) {
			LOGGER.warn("Got changes that happened before the minimum timestamp ({}). To avoid rollbacks, they will be ignored: {}", minimumTimestamp, changesBeforeLastScanTimestamp);
			// headMap is a view, so clearing it removes those entries from itemsPerCommit itself.
			changesBeforeLastScanTimestamp.clear();
		}
	}

	/**
	 * Updates are keyed by their getUpdated value and deletions by their map timestamp; an update
	 * and a deletion with the same timestamp share one list and thus one commit.
	 */
	protected Map<Long, List<TempWorkItemIndex.WorkItemChange>> groupToChangesByCommit(WorkItemUpdateResult<T> updateResult) {
		Map<Long, List<TempWorkItemIndex.WorkItemChange>> changes = new HashMap<>();
		for (T updatedItem : updateResult.updatedItems()) {
			changes.computeIfAbsent(updatedItem.getUpdated(), ignored -> new ArrayList<>())
					.add(new TempWorkItemIndex.WorkItemUpdate(updatedItem));
		}
		for (Map.Entry<MelnevoIssueId, Long> deletedItemWithTimestamp : updateResult.deletedItemsWithTimestamp().entrySet()) {
			long timestamp = deletedItemWithTimestamp.getValue();
			changes.computeIfAbsent(timestamp, ignored -> new ArrayList<>())
					.add(new TempWorkItemIndex.WorkItemDeletion(deletedItemWithTimestamp.getKey(), timestamp));
		}
		return changes;
	}

	private CommitDescriptor getParent(String branchName) {
		// A stored timestamp of 0 is treated as no previous import.
		if (originalLastScanTimestamp == 0) {
			return null;
		}

		return new CommitDescriptor(branchName, originalLastScanTimestamp);
	}

	private void loadLastScanTimestamp() throws StorageException {
		// An absent last change falls back to 0, the epoch value.
		originalLastScanTimestamp = tempWorkItemIndex.getLastChange().orElse(INITIAL_TIMESTAMP_VALUE);
	}

	protected abstract IIssueHistoryIndex<T> getIssueHistoryIndex();

	protected abstract IssueIndexBase<T> getWorkItemIndex();

	/**
	 * Initializes this importer with the credentials read from the account
	 * index.
	 */
	protected void initialize() throws RepositoryException, BugTrackerException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		// Only the URL is checked; empty username or password are passed on to init unchanged.
		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new BugTrackerException("URL must not be empty in account " + accountIdentifier);
		}

		url = externalCredentials.uri;
		userName = externalCredentials.username;
		password = externalCredentials.password;

		// getCurrentImportStart returns null until this has run at least once.
		currentImportStart = DateTimeUtils.now();

		// Called last so the subclass sees the fields read from the account.
		init();
	}

	/**
	 * Current import start time.
	 */
	protected Instant getCurrentImportStart() {
		return currentImportStart;
	}

	/**
	 * Initializes the importer based on url, user name and password from the
	 * respective fields.
	 */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Runs an update on the work items and returns the result.
	 */
	protected abstract WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException;

	/**
	 * Determines the given externalIssueIds for which stored issues do not exist yet.
	 */
	protected Set<String> filterToUnknownIssuesByExternalId(Collection<String> externalIssueIds) throws StorageException {
		// External ids are wrapped with connectorId for the lookup and unwrapped again; duplicate
		// inputs collapse into one entry of the returned set.
		List<MelnevoIssueId> tsIssues = externalIssueIds.stream().map(id -> new MelnevoIssueId(connectorId, id)).collect(Collectors.toList());
		return filterToUnknownIssues(tsIssues).stream().map(MelnevoIssueId::getExternalId).collect(Collectors.toSet());
	}

	/**
	 * Determines the given issueIds for which stored issues do not exist yet.
	 */
	protected Set<MelnevoIssueId> filterToUnknownIssues(List<MelnevoIssueId> issueIds)
			throws StorageException {
		// Result is the requested ids minus those the work item index reports as contained.
		return CollectionUtils.differenceSet(issueIds, getWorkItemIndex().getContainedKeys(issueIds));
	}

	protected void addFieldTypeMapping(String name, EKeyedObjectType type) {
		// Registers the field type with the history index's describer, one entry per call.
		getIssueHistoryIndex().getDescriber().addFieldTypeMappings(Map.of(name, type));
	}

	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		for (String field : fieldTypeMapping.keySet()) {
			addFieldTypeMapping(field, fieldTypeMapping.get(field));
		}
	}

	public String getConnectorId() {
		return connectorId;
	}
}
