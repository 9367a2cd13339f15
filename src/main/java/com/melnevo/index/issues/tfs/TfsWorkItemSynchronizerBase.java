package com.melnevo.index.issues.tfs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterators;
import com.melnevo.core.rest.scheduling.HttpRequestRateLimiter;
import com.melnevo.core.rest.scheduling.HttpRequestSchedulers;
import com.melnevo.core.rest.scheduling.IHttpRequestScheduler;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.OnceEveryNthPollCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes TFS work items. */
public abstract class TfsWorkItemSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The area parameter */
	public static final String AREA_PARAMETER = "area";

	/** The item type id parameter */
	public static final String ITEM_TYPE_PARAMETER = "item-type";

	/** The closed state parameter */
	public static final String CLOSED_STATE_PARAMETER = "closed-state";

	/** The include-history parameter */
	public static final String INCLUDE_HISTORY_PARAMETER = "include-history";

	/** The include-sub-areas parameter */
	public static final String INCLUDE_SUB_AREAS_PARAMETER = "include-sub-areas";

	/** Whether work items from sub-areas of the area paths are included. */
	@StepParameter(value = INCLUDE_SUB_AREAS_PARAMETER, optional = true)
	private boolean includeSubAreas = false;

	/** Whether to include the change history of the work items. */
	@StepParameter(value = INCLUDE_HISTORY_PARAMETER, optional = true)
	private boolean includeHistory = true;

	/** The retry policy for TFS requests. */
	@StepParameterObject
	private final TimeoutRetryPolicy.StepParameters retryPolicy = new TimeoutRetryPolicy.StepParameters();

	/** The strategy for cleaning up work items. */
	@StepParameterObject
	private final OnceEveryNthPollCleanupStrategy cleanupStrategy = new OnceEveryNthPollCleanupStrategy();

	/** The area paths to retrieve work items from. */
	@StepParameter(value = AREA_PARAMETER, optional = true)
	private final Set<String> areaPaths = new HashSet<>();

	/** TFS state representations for "closed". */
	@StepParameter(value = CLOSED_STATE_PARAMETER, optional = true)
	protected final Set<String> closedStates = new HashSet<>();

	/** API for work item requests. */
	protected IWorkItemRestClient workItemRestClient;

	/** Scheduler for requests. */
	protected HttpRequestRateLimiter requestScheduler;

	/** Fetches revisions for given issues. */
	private TfsWorkItemRevisionFetcher revisionFetcher;

	/** Fields that are always fetched from TFS. */
	private static final String[] FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = { "System.Id", "System.Title",
			"System.AssignedTo", "System.CreatedBy", "System.Description", "Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate", "System.ChangedDate", "System.State", "System.AreaPath", "System.TeamProject",
			"System.WorkItemType" };

	/** Name of the work item type field. */
	public static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	/** Mapping of field names to their reference names. */
	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	@Override
	protected void init() throws BugTrackerException {
		// Builds the REST client with the retry policy taken from the step parameters, so it must
		// run before any request below; the rate limiter and revision fetcher both wrap this
		// client.
		workItemRestClient = new TfsHttpConnection(url, userName, password, retryPolicy.createRetryPolicy())
				.createWorkItemRestClient();
		requestScheduler = HttpRequestSchedulers.withLimitedRequestRate(url);
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient, requestScheduler);
		try {
			// The field-name mapping has to be loaded before checkCustomFields,
			// getFieldsQueryString and getAdditionalFieldValue run, since all of them resolve
			// names through it and would fail on a null map.
			fieldNameToReferenceNameMapping = requestScheduler
					.schedule(workItemRestClient.getFieldDefinitions())
					.getNameToReferenceNameMapping();
			checkCustomFields();
		} catch (ServiceCallException e) {
			// A failed field-definition request aborts init, because no later query can resolve
			// custom field names without the mapping.
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}
		determineStandardFieldTypeMappings();
	}

	/** Manually sets field types for some standard TFS fields. */
	private void determineStandardFieldTypeMappings() {
		// "created" and "updated" are set to DATE by hand, so they are stored as dates whatever
		// type the field definitions report for them.
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/** Checks whether custom fields exist in the repository. */
	private void checkCustomFields() {
		// An unknown custom field only produces a warning; later it is left out of the field query
		// and its value becomes null.
		for (String fieldName : customFields.extractFirstList()) {
			if (getFieldReferenceName(fieldName) == null) {
				LOGGER.warn(String.format("The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	@Override
	protected WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Passing 0 as olderThanId leaves the id query without an upper id bound;
		// lastScanTimestamp limits it to items changed since the last scan.
		List<String> ids = getWorkItemIds(lastScanTimestamp, 0);
		// the work items are requested in blocks of 150 ids
		Iterator<List<String>> iterator = Iterators.partition(ids.iterator(), 150);
		List<T> issues = new ArrayList<>();
		while (iterator.hasNext()) {
			String idString = String.join(",",
					iterator.next());

			try {
				List<TfsWorkItem> workItems;
				// When relations are wanted, the full work items are requested without a field
				// list; otherwise only the fields from getFieldsQueryString are fetched.
				if (shouldFetchRelations()) {
					workItems = requestScheduler.schedule(workItemRestClient.getWorkItemsWithRelations(idString))
							.getWorkItems();
				} else {
					workItems = requestScheduler
							.schedule(workItemRestClient.getWorkItems(idString, getFieldsQueryString()))
							.getWorkItems();
				}

				issues.addAll(retrieveConvertedIssueHistory(workItems, lastScanTimestamp));
			} catch (ServiceCallException e) {
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}
		// The list is passed read-only, so a subclass hook must return a new list rather than
		// modify it.
		issues = withAdditionalUpdatedItems(lastScanTimestamp, Collections.unmodifiableList(issues));
		return new WorkItemUpdateResult<>(issues, performCleanupIfNecessary());
	}

	/** Performs a cleanup of removed work items if the cleanup strategy requires it. */
	private Map<MelnevoIssue.MelnevoIssueId, Long> performCleanupIfNecessary()
			throws BugTrackerException, StorageException {
		// The cleaner decides through cleanupStrategy whether this poll does a cleanup; the id
		// supplier runs only in that case.
		return new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), connectorId, cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(), () -> {
					try {
						// A timestamp of -1 asks for ids regardless of change time, so the cleaner
						// gets the full current id set and can find removed items.
						return new HashSet<>(getWorkItemIds(-1, 0));
					} catch (BugTrackerException e) {
						// The checked BugTrackerException cannot be thrown from the supplier
						// lambda, so it is rethrown unchecked and still arrives as the original
						// exception.
						throw rethrow(e);
					}
				});
	}

	/** @return the ids of all work items which should be reindexed */
	private List<String> getWorkItemIds(long afterTimestamp, long olderThanId) throws BugTrackerException {
		return getWorkItemIds(projects, areaPaths, includeSubAreas, getItemTypes(), Collections.singletonList("id"),
				afterTimestamp, olderThanId, requestScheduler, workItemRestClient);
	}

	/** Retrieves the ids of all work items matching the given query parameters. */
	@VisibleForTesting
	protected static List<String> getWorkItemIds(Set<String> projects, Set<String> areaPaths, boolean includeSubAreas,
			Set<String> itemTypes, List<String> fields, long afterTimestamp, long olderThanId,
			IHttpRequestScheduler requestScheduler, IWorkItemRestClient workItemRestClient)
			throws BugTrackerException {
		String wiql = TfsWorkItemUtils
				.createWiqlQueryString(afterTimestamp, olderThanId, projects, areaPaths, includeSubAreas, itemTypes,
						fields);
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		try {
			List<String> ids = requestScheduler.schedule(workItemRestClient.getWorkItemIds(query))
					.getWorkItemIds();

			// If the result limit was hit, load the remaining ids older than the oldest one so far.
			if (ids.size() == 19999 && !ids.get(ids.size() - 1).equals("0")) {
				String oldestId = ids.get(ids.size() - 1);
				// The recursion continues for each full page, so a total of 45000 ids takes three
				// queries: 19999, 19999 and 5002.
				ids.addAll(
						getWorkItemIds(projects, areaPaths, includeSubAreas, itemTypes, fields, 0,
								Long.parseLong(oldestId), requestScheduler, workItemRestClient));
			}

			return ids;
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);
		}
	}

	/** Returns a list of all required fields for the issue to index as a comma-separated String. */
	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();

		// get all queryable custom fields
		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		fields.addAll(Arrays.asList(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS));

		return StringUtils.concat(fields, ",");
	}

	/**
	 * Returns the reference name of the field with the given nameOrReferenceName or null, if nameOrReferenceName is neither a known name
	 * nor a reference name.
	 */
	private String getFieldReferenceName(String nameOrReferenceName) {
		// Reference names are checked first, so a string that is both a reference name and a
		// display name is returned as it is.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			return nameOrReferenceName;
		}
		if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		}
		return null;
	}

	/** @return all issues which were modified after the last scan, including their history */
	private List<T> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems,
			long lastScanTimestamp) throws BugTrackerException, StorageException {
		// Without history, only the current state of each item is converted, and only when it
		// changed after the last scan.
		if (!includeHistory) {
			return CollectionUtils.filterAndMap(workItems, item -> item.getUpdatedOnTimestamp() > lastScanTimestamp,
					this::convertIssue);
		}
		// Issues not yet in the index are determined once per batch, before any revisions are
		// fetched.
		Set<String> newIssues = filterToUnknownIssuesByExternalId(
				CollectionUtils.map(workItems, TfsWorkItem::getId));
		List<T> result = new ArrayList<>();
		for (TfsWorkItem workItem : workItems) {
			List<TfsWorkItem> revisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());
			// Revisions older than initialTimestamp or not after the last scan are skipped. With
			// initialTimestamp 1000 and lastScanTimestamp 1500, the boundary is 1501.
			long boundaryTimestamp = Math.max(this.initialTimestamp, lastScanTimestamp + 1);

			Optional<TfsWorkItem> lowerBoundary = Optional.empty();

			// for work items not known yet, the last revision before the boundary is added as well, stamped with the
			// boundary timestamp
			if (newIssues.contains(workItem.getId())) {
				// For a new issue, the newest revision before the boundary is added, re-stamped
				// with the boundary time, so the history starts from the state the item had at
				// that moment. If every revision is newer, nothing extra is added.
				lowerBoundary = revisions.stream()
						.filter(revision -> revision.getUpdatedOnTimestamp() < boundaryTimestamp)
						.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			}
			for (TfsWorkItem revision : revisions) {
				if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
					continue;
				}
				result.add(convertIssue(revision));
			}
			lowerBoundary.ifPresent(tfsWorkItem -> result.add(convertIssue(tfsWorkItem, boundaryTimestamp)));
		}
		return result;
	}

	/**
	 * Returns null when no expansion is wanted, and the revision fetcher gets exactly that value.
	 */
	private String getExpandOption() {
		if (shouldFetchRelations()) {
			return "relations";
		}
		// Do not request any expansion otherwise
		return null;
	}

	/** Optional hook for subclasses to manipulate the retrieved items */
	protected List<T> withAdditionalUpdatedItems(long lastScanTimestamp, List<T> issueUpdates)
			throws BugTrackerException, StorageException {
		return issueUpdates;
	}

	protected abstract boolean shouldFetchRelations();

	/** Takes a single {@link TfsWorkItem}, extracts all relevant information and returns it as {@link T}. */
	private T convertIssue(TfsWorkItem issue) {
		// An override of 0 keeps the update timestamp that the work item reports.
		return convertIssue(issue, 0);
	}

	/**
	 * Converts a {@link TfsWorkItem} to a {@link MelnevoIssue}. The overrideUpdateTimestamp replaces the updated
	 * timestamp of the issue if it is greater than 0.
	 */
	private T convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {
		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();
		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();
		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();
		// Only positive values replace the timestamp, so 0 works as "no override".
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}
		boolean closed = closedStates.contains(status);
		String issueUrl = TfsWorkItemUtils.createWorkItemLink(url, id, issue.getProjectName());

		// "Work Item Type" is always added to the field list, so every issue has a value for it
		// even when it was not configured.
		List<String> additionalFieldNames = customFields.extractFirstList();
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}
		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);
		String parentId = issue.getParentId();

		final MelnevoIssue melnevoIssue = new MelnevoIssue(new MelnevoIssue.MelnevoIssueId(connectorId, id),
				subject, assignee, author,
				description, created, updated, status, closed, issueUrl, additionalFieldNames,
				additionalFieldValues, parentId);

		return createIssue(melnevoIssue, issue, getAdditionalFieldValue(issue, WORK_ITEM_TYPE_FIELD_NAME));
	}

	/** Returns all custom field values for the given issue. */
	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames, fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	/** Returns the field value for the given field of the given issue. */
	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);
		// A field that cannot be resolved, or that this revision does not have, gives null, so
		// names and values stay aligned by position.
		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}
		return null;
	}

	/**
	 * Creates an actual {@link MelnevoIssue} subclass starting from the already converted {@link MelnevoIssue} object and the raw
	 * object from TFS.
	 */
	protected abstract T createIssue(MelnevoIssue issue, TfsWorkItem tfsWorkItem, String workItemType);

	/** Returns all type IDs of the work items to be considered. */
	protected abstract Set<String> getItemTypes();

	/** Rethrows the given throwable without requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// The unchecked cast is erased at runtime, so the original checked exception is thrown as
		// it is; the return type only lets callers write "throw rethrow(e)".
		throw (E) thrown;
	}

}
