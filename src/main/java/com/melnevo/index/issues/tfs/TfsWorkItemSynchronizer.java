package com.melnevo.index.issues.tfs;

import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.core.tfs.TimeoutRetryInterceptor;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Downloads all workitems from TFS and writes them into the issue store.
 */
@ASolmeRioProcessor
public class TfsWorkItemSynchronizer extends IssueTrackerSynchronizerBase {

	/**
	 * See {@link #addAreaPath(String)}.
	 */
	private final Set<String> areaPaths = new HashSet<>();

	/**
	 * If enabled, issues from sub-areas of the given area paths are included.
	 */
	@ASolmeRioFieldParameter(parameter = "sub-areas", attribute = "include", optional = true, description = "Indicates whether sub-areas should be included.")
	public boolean includeSubAreas = false;

	/**
	 * Specifies a set of item Types to include.
	 */
	private final Set<String> itemTypes = new HashSet<>();

	/**
	 * Set of states that are considered "closed"
	 */
	private final Set<String> closedStates = new HashSet<>();

	/**
	 * If enabled, include the whole history of each issue (default: true). The
	 * issue is also analyzed after every change for its state at that time.
	 */
	@ASolmeRioFieldParameter(parameter = "history", attribute = "include", optional = true, description = "Indicates whether history should be retrieved.")
	public boolean includeHistory = true;

	/**
	 * If enabled, include parent links
	 */
	@ASolmeRioFieldParameter(parameter = "links", attribute = "include", optional = true, description = "Indicates whether parent links should be retrieved.")
	public boolean fetchParentLinks = false;

	/**
	 * Number of timeout retries
	 */
	@ASolmeRioFieldParameter(parameter = "timeout-retry-attempts", attribute = "number", optional = true, description = "How often a retry should be attempted in case of a SocketTimeoutException.")
	public int numberOfTimeoutRetries = 7;

	@ASolmeRioFieldParameter(parameter = "timeout-retry-initial-delay", attribute = "seconds", optional = true, description = "Initial delay before retrying requests in case of a SocketTimeoutException.")
	public int initialRetryDelayInSeconds = 5;

	/**
	 * Each call adds one path; with none configured all areas are read.
	 */
	@ASolmeRioParameter(name = "area", description = "Adds an area path to load the issues from. If no area is given, issues from all areas are read.")
	public void addAreaPath(
			@ASolmeRioAttribute(name = "path", description = "The area path") String areaPath) {
		areaPaths.add(areaPath);
	}

	/**
	 * Statuses are matched exactly against these values when deciding whether an issue is closed.
	 */
	@ASolmeRioParameter(name = "closedStates", description = "If the work item has one of these states it is considered as closed.")
	public void addClosedState(@ASolmeRioAttribute(name = "state", description = "A closed state.") String state) {
		closedStates.add(state);
	}

	@ASolmeRioParameter(name = "item-type", description = "Adds an item type to retrieve. If no type is given, all work items are read.")
	public void addItemType(
			@ASolmeRioAttribute(name = "value", description = "The item type") String itemType) {
		itemTypes.add(itemType);
	}

	/** TFS work item rest client */
	private IWorkItemRestClient workItemRestClient;

	/** Fetches the revision of TFS work items */
	private TfsWorkItemRevisionFetcher revisionFetcher;

	/** Standard query fields */
	/* package */ static final String[] STANDARD_QUERY_FIELDS = { "System.Id",
			"System.Title", "System.AssignedTo", "System.CreatedBy", "System.Description", "Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate", "System.ChangedDate", "System.State", "System.AreaPath",
			"System.TeamProject" };

	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	@Override
	protected void init() throws BugTrackerException {
		URI serverAddress;
		try {
			// A malformed server URL fails initialization before any connection is set up.
			serverAddress = new URI(url);
		} catch (URISyntaxException e) {
			throw new BugTrackerException(e.getMessage(), e);
		}

		// Retry count and initial delay come from the processor parameters, with defaults of 7
		// retries and 5 seconds.
		TimeoutRetryInterceptor.TimeoutRetryPolicy retryPolicy = new TimeoutRetryInterceptor.TimeoutRetryPolicy(
				numberOfTimeoutRetries, Duration.ofSeconds(initialRetryDelayInSeconds), getLogger());
		workItemRestClient = new TfsHttpConnection(serverAddress, userName, password, retryPolicy)
				.createWorkItemRestClient();
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient);

		try {
			// Loaded once here; every field name lookup afterwards depends on it, so init must run
			// before any fetching.
			fieldNameToReferenceNameMapping = RestClientUtils
					.execute(workItemRestClient.getFieldDefinitions())
					.getNameToReferenceNameMapping();
			// Needs the mapping loaded just above; unknown custom fields only produce a warning
			// and later map to null values.
			checkCustomFields();
		} catch (IOException e) {
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}
	}

	/** Checks that the custom fields specified actually exist in the repository */
	private void checkCustomFields() {
		for (String fieldName : customFields.extractFirstList()) {
			if (getFieldReferenceName(fieldName) == null) {
				getLogger().warn(String.format(
						"The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		List<String> ids = retrieveUpdatedIssueIds(lastScanTimestamp);
		// Ids are sent in chunks of at most 150 per request, so 400 ids become requests of 150,
		// 150 and 100.
		UnmodifiableIterator<List<String>> partition = Iterators.partition(ids.iterator(), 150);

		while (partition.hasNext()) {
			String idString = String.join(",", partition.next());
			try {
				// With parent links the relations request is used and no field list is passed;
				// otherwise only the standard and resolvable custom fields are requested.
				if (fetchParentLinks) {
					List<TfsWorkItem> updatedWorkItems = RestClientUtils
							.execute(workItemRestClient.getWorkItemsWithRelations(idString)).getWorkItems();
					reportIssues(updatedWorkItems, lastScanTimestamp);
				} else {
					List<TfsWorkItem> updatedWorkItems = RestClientUtils
							.execute(workItemRestClient.getWorkItems(idString, getFieldsQueryString()))
							.getWorkItems();
					reportIssues(updatedWorkItems, lastScanTimestamp);
				}
			} catch (IOException e) {
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}
	}

	private List<String> retrieveUpdatedIssueIds(long lastScanTimestamp) throws BugTrackerException {
		String wiql = TfsWorkItemUtils.createWiqlQueryString(lastScanTimestamp, projects,
				areaPaths, includeSubAreas, itemTypes, Arrays.asList("id"));
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		List<String> ids;
		try {
			ids = RestClientUtils.execute(workItemRestClient.getWorkItemIds(query)).getWorkItemIds();
		} catch (IOException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);
		}
		return ids;
	}

	/**
	 * Returns the fields to use for REST calls.
	 *
	 * This is build from the custom fields configuration and the
	 * {@link #STANDARD_QUERY_FIELDS}
	 *
	 * @return fields parameter
	 */
	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<String>();
		// Custom fields that cannot be resolved are left out so the request does not name unknown
		// fields.
		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		// Standard fields come after the custom ones; duplicates are not removed.
		fields.addAll(Arrays.asList(STANDARD_QUERY_FIELDS));
		return StringUtils.concat(fields, ",");
	}

	/**
	 * Returns the reference name of a field, if it exists
	 *
	 * @param nameOrReferenceName
	 *            name of a field
	 * @return reference name of that field or null if it can't be found
	 */
	private String getFieldReferenceName(String nameOrReferenceName) {
		// A reference name is checked first, so a value valid as both name and reference name is
		// used unchanged.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			return nameOrReferenceName;
		} else if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		} else {
			return null;
		}
	}

	/**
	 * Reports all issues in the list.
	 */
	private void reportIssues(List<TfsWorkItem> workItems, long lastScanTimestamp)
			throws StorageException, BugTrackerException {
		reportNewIssues(retrieveConvertedIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Fetches the issue history for the given issues.
	 */
	private List<MelnevoIssue> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems,
			long lastScanTimestamp) throws BugTrackerException, StorageException {
		List<MelnevoIssue> result;

		// Without history only the current state is reported, and only for items changed after the
		// last scan.
		if (!includeHistory) {
			result = CollectionUtils
					.filterAndMap(workItems,
							workItem -> workItem.getUpdatedOnTimestamp() > lastScanTimestamp,
							this::convertIssue);
		} else {
			// Look up which issues are newly downloaded and which issues are updated
			// from already known issues
			Set<String> newIssues = filterToUnknownIssues(CollectionUtils.map(workItems, TfsWorkItem::getId));
			result = new ArrayList<>();
			for (TfsWorkItem workItem : workItems) {
				// Download history for each specific issue
				List<TfsWorkItem> revisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());

				Optional<TfsWorkItem> lowerBoundary = Optional.empty();
				long boundaryTimestamp;
				if (newIssues.contains(workItem.getId())) {
					// New issues are fetched from the initial timestamp on, additionally
					// adding the last revision before the initial timestamp.
					boundaryTimestamp = initialTimestamp;
					// The latest revision before the initial timestamp gives the state in effect
					// at that time; it is reported with its update time set to the initial
					// timestamp.
					lowerBoundary = revisions.stream().filter(c -> c.getUpdatedOnTimestamp() < boundaryTimestamp)
							.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
				} else {
					boundaryTimestamp = lastScanTimestamp;
				}

				for (TfsWorkItem revision : revisions) {
					// Revisions exactly at the boundary timestamp are kept, only strictly older
					// ones are skipped.
					if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
						continue;
					}

					result.add(convertIssue(revision));
				}

				if (lowerBoundary.isPresent()) {
					// Added after the regular revisions, so the result is not ordered by time.
					result.add(convertIssue(lowerBoundary.get(), initialTimestamp));
				}

			}
		}

		return result;
	}

	/** Returns the expand option for the work item fetching call */
	private String getExpandOption() {
		if (fetchParentLinks) {
			// Null means no expand parameter, so revisions come without relations.
			return "relations";
		}
		return null;
	}

	/** Translates the given {@link TfsWorkItem} into a {@link MelnevoIssue} */
	private MelnevoIssue convertIssue(TfsWorkItem issue) {
		// -1 never passes the positive check in the overload, so the revision's own update time is
		// kept.
		return convertIssue(issue, -1L);
	}

	/** Translates the given {@link TfsWorkItem} into a {@link MelnevoIssue} */
	private MelnevoIssue convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {
		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();
		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();
		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();
		// Only positive values override; zero or negative leaves the revision's own timestamp.
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}
		boolean closed = closedStates.contains(status);
		String issueUrl = TfsWorkItemUtils.createWorkItemLink(url, id, issue.getProjectName());

		// Names and values are lists of equal length in the same order, with null for fields that
		// can't be resolved.
		List<String> additionalFieldNames = customFields.extractFirstList();
		List<String> additionalFieldValues = getCustomFieldValues(issue, additionalFieldNames);

		String parentId = issue.getParentId();

		return new MelnevoIssue(id, subject, assignee, author, description, created, updated,
				status, closed, issueUrl, additionalFieldNames, additionalFieldValues, parentId);
	}

	/**
	 * Returns the ordered custom field values for the custom fields
	 */
	private List<String> getCustomFieldValues(TfsWorkItem issue, List<String> customFieldNames) {
		return CollectionUtils.map(customFieldNames,
				fieldName -> getCustomFieldValue(issue, fieldName));
	}

	/**
	 * Returns the custom field value of a custom field for a given issue or null, if there is
	 * no field with the specified name
	 */
	private String getCustomFieldValue(TfsWorkItem issue, String fieldName) {
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);

		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}
		return null;
	}

}
