package com.melnevo.index.issues.cleanup;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Encapsulates the cleanup of {@link MelnevoIssue}s based on a provided {@link IWorkItemCleanupStrategy}.
 */
public class WorkItemCleaner<T extends MelnevoIssue> {

	private final IssueIndexBase<T> issueIndex;

	private final @Nullable IIssueHistoryIndex<T> historyIndex;

	private final String connectorId;

	private final IWorkItemCleanupStrategy cleanupStrategy;

	public WorkItemCleaner(
			IssueIndexBase<T> issueIndex,
			@Nullable IIssueHistoryIndex<T> historyIndex,
			String connectorId,
			IWorkItemCleanupStrategy cleanupStrategy) {
		this.issueIndex = issueIndex;
		this.historyIndex = historyIndex;
		this.connectorId = connectorId;
		this.cleanupStrategy = cleanupStrategy;
	}

	/**
	 * Removes the work items that are no longer present in the external system, if the cleanup strategy requires a
	 * cleanup. Returns the removed IDs mapped to the removal timestamp, or an empty map if nothing was removed.
	 */
	public <E extends Exception> Map<MelnevoIssue.MelnevoIssueId, Long> performCleanupIfNecessary(
			Instant removalTimestamp,
			CollectionUtils.SupplierWithException<Set<String>, E> allIdsFromExternalSystemSupplier
	) throws E, StorageException {
		// The external ID set is fetched only when a cleanup is due, since fetching all IDs can be
		// costly.
		if (cleanupStrategy.shouldPerformCleanup(removalTimestamp)) {
			try {
				// If the supplier or the cleanup throws, the finally block still records the
				// cleanup, so a failing external system is not retried on every poll.
				return cleanupNoLongerPresentItems(allIdsFromExternalSystemSupplier.get(), removalTimestamp);
			} finally {
				// Regardless of how the cleanup went, we persist the last cleanup.
				cleanupStrategy.cleanupPerformed(removalTimestamp);
			}

		}
		return Collections.emptyMap();
	}

	private Map<MelnevoIssue.MelnevoIssueId, Long> cleanupNoLongerPresentItems(
			Set<String> allIdsFromExternalSystem,
			Instant removalTimestamp
	) throws StorageException {
		// Only items of this connector are compared, so other connectors' items are never removed.
		List<MelnevoIssue.MelnevoIssueId> allIdsStoredInMelnevo = issueIndex.getAllKeysForConnector(connectorId);

		// Compares by external ID; an empty external set marks every stored item for deletion.
		List<MelnevoIssue.MelnevoIssueId> toDelete = allIdsStoredInMelnevo.stream()
				.filter(issue -> !allIdsFromExternalSystem.contains(issue.getExternalId()))
				.collect(Collectors.toList());

		if (toDelete.isEmpty()) {
			return Collections.emptyMap();
		}

		long timestamp = removalTimestamp.toEpochMilli();
		// Without a history index nothing is removed here, but the IDs are still returned to the
		// caller.
		if (historyIndex != null) {
			historyIndex.remove(toDelete, timestamp);
		}

		// Every removed ID maps to the same millisecond timestamp; IDs come from index keys, so
		// duplicates are not expected in toMap.
		return toDelete.stream()
				.collect(Collectors.toMap(Function.identity(), ignored -> timestamp));
	}
}
