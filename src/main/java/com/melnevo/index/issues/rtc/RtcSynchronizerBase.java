package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.wia.MelnevoIssue;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is a base {@link org.solmerio.engine.index.core.IIndexSynchronizer IndexSynchronizer} for the JazzHub.
 */
public abstract class RtcSynchronizerBase<T extends MelnevoIssue> extends
		IssueTrackerSynchronizerBase<T> {

	/** Logger implementation. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the parameter defining additional field filters. */
	public static final String FIELD_FILTER_PARAMETER = "field-filter";

	/** Name of the parameter specifying the types of work items that should be synced. */
	public static final String ITEM_TYPE_PARAMETER_NAME = "item-type";

	/** Parameter for additional field filters. */
	@StepParameter(FIELD_FILTER_PARAMETER)
	protected String additionalFieldFilter;

	/** Name of the closed state group. */
	protected static final String CLOSED_STATE_GROUP = "closed";

	/** Provides access to the JazzHub APi. */
	protected RtcWorkItemApi api;

	@Override
	protected void init() throws BugTrackerException {
		try {
			// Creating the API can fail on a malformed URL, which is reported as a tracker error
			// including the URL.
			setApi(new RtcWorkItemApi(url, userName, password));
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		}
		// Runs after the API is set so every sync knows these fields are dates.
		determineStandardFieldTypeMappings();
	}

	/**
	 * Setter for the jazz hub api.
	 */
	protected void setApi(RtcWorkItemApi api) {
		this.api = api;
	}

	protected void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/**
	 * Takes a list of work items. For each work item in this list it tries to fetch its history from JazzHub and
	 * creates a {@link MelnevoIssue} for each history entry.
	 *
	 * @param workItems         is a list of {@link WorkItem}, which require their history to be inserted into our index.
	 * @param lastScanTimestamp stores the timestamp of the last commit or previous history scan.
	 * @param workItemLinks     specifies the types of workitem links that should be attached to issues.
	 */
	protected List<T> retrieveIssueHistory(List<WorkItem> workItems, long lastScanTimestamp,
										   List<String> workItemLinks) throws StorageException {
		List<T> issues = new ArrayList<>();
		// Computed once up front: items not yet in the index need their history replayed from the
		// initial timestamp instead of the last scan.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(
				CollectionUtils.map(workItems, item -> Long.toString(item.id)));
		for (WorkItem workItem : workItems) {
			try {
				List<WorkItem> history = api.fetchWorkItemHistory(workItem.id, customFields, workItemLinks);
				// Without a history, the current state is still indexed so the item is not lost.
				if (history == null) {
					LOGGER.error("No history returned for work item " + workItem.id + ". Continuing with other items.");
					issues.add(createIssue(workItem, connectorId));
					continue;
				}
				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, issues);
			} catch (BugTrackerException e) {
				LOGGER.error("Failed to fetch history of work item " + workItem.id + ". Continuing with other items.",
						e);
			}
		}
		return issues;
	}

	private void processAndAddWorkItemHistory(WorkItem workItem, List<WorkItem> history, Set<String> newIssues,
											  long lastScanTimestamp, List<T> issues) {
		Optional<WorkItem> startItem = Optional.empty();
		long boundaryTimestamp;
		// New issues start at the initial timestamp; known issues only need entries since the last
		// scan.
		if (newIssues.contains(Long.toString(workItem.id))) {
			boundaryTimestamp = initialTimestamp;
			// For a new issue, the latest entry before the boundary gives its state at the initial
			// timestamp. Example: entries at 5, 8 and 12 with boundary 10 pick the one at 8.
			startItem = history.stream().filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
					.max(Comparator.comparingLong(WorkItem::getModificationTimestamp));
		} else {
			boundaryTimestamp = lastScanTimestamp;
		}
		// Entries at or after the boundary are kept; an entry exactly on the boundary is included.
		issues.addAll(CollectionUtils.filterAndMap(history, item -> item.getModificationTimestamp() >= boundaryTimestamp, h -> {
			// The history entry matching the current version is replaced by the current work item itself
			if (h.getModificationTimestamp() == workItem.getModificationTimestamp()) {
				return createIssue(workItem, connectorId);
			}
			return createIssue(h, connectorId);
		}));

		// The pre-boundary snapshot is re-stamped with the initial timestamp so the history begins
		// exactly there.
		startItem.ifPresent(item -> issues.add(createIssue(item, connectorId, initialTimestamp)));
	}

	private T createIssue(WorkItem workItem, String connectorId) {
		// Zero means no override, so the work item's own modification time is kept.
		return createIssue(workItem, connectorId, 0);
	}

	/**
	 * Create and return the issue based on the given work item.
	 */
	protected abstract T createIssue(WorkItem workItem, String connectorId, long overrideModificationTimestamp);

	/**
	 * Returns the item types that should be synced
	 */
	protected abstract Set<String> getItemTypes();

}
