package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.core.rest.scheduling.HttpRequestRateLimiter;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

import retrofit2.Call;

/**
 * Used by {@link AzureDevOpsSpecItemSynchronizer} to add link updates.
 */
class AzureDevOpsAdditionalLinkResolver {

	private final IWorkItemRestClient workItemRestClient;

	private final HttpRequestRateLimiter requestScheduler;

	private final SpecItemIndex previousSpecItemIndex;

	private final String connectorId;

	private final Map<String, String> includedWorkItemLinkRoles;

	private final Map<String, String> oppositeWorkItemLinkRoles;

	private final Set<String> projects;

	public AzureDevOpsAdditionalLinkResolver(IWorkItemRestClient workItemRestClient,
	                                         HttpRequestRateLimiter requestScheduler, SpecItemIndex previousSpecItemIndex,
	                                         String connectorId, Collection<String> projects,
	                                         PairList<String, String> includedWorkItemLinkRoles) {
		this.workItemRestClient = workItemRestClient;
		this.requestScheduler = requestScheduler;
		this.previousSpecItemIndex = previousSpecItemIndex;
		this.connectorId = connectorId;
		this.projects = new HashSet<>(projects);

		// Switch the key-value order here, because we are interested in the value
		// (API-internal relation type).
		this.includedWorkItemLinkRoles =
				includedWorkItemLinkRoles.stream().collect(Collectors.toMap(ImmutablePair::getSecond,
						ImmutablePair::getFirst));

		// The Azure Devops REST API returns the update from the perspective of the
		// changed item.
		// We are interested in both the changed item and the referenced item so we
		// flip the roles of the link here.
		this.oppositeWorkItemLinkRoles = buildOppositeLinkRolesMapping(includedWorkItemLinkRoles.getSecondList());
	}

	/** Builds a mapping from each link role to its opposite role. */
	private static Map<String, String> buildOppositeLinkRolesMapping(Collection<String> includedWorkItemLinkRoles) {
		Map<String, String> result = new HashMap<>();

		// Roles are grouped by the name left after dropping the last "-suffix", so "X-Forward" and
		// "X-Reverse" pair up as opposites.
		Map<String, List<String>> rolesWithoutDirection =
				includedWorkItemLinkRoles.stream().collect(Collectors.groupingBy(AzureDevOpsAdditionalLinkResolver::calculateLinkRoleWithoutDirection));
		for (Map.Entry<String, List<String>> entry : rolesWithoutDirection.entrySet()) {
			String undirectedRole = entry.getKey();
			List<String> directedRoles = entry.getValue();
			switch (directedRoles.size()) {
				// A lone directed role such as "X-Forward" has no known opposite and is left out;
				// only a role without a suffix maps to itself.
				case 1 -> {
					if (undirectedRole.equals(directedRoles.get(0))) {
						result.put(undirectedRole, undirectedRole);
					}
				}
				case 2 -> {
					result.put(directedRoles.get(0), directedRoles.get(1));
					result.put(directedRoles.get(1), directedRoles.get(0));
				}
				// More than two roles sharing one undirected name cannot be paired, so
				// construction fails.
				default -> throw new IllegalStateException("Got multiple directed roles %s that mapped to the same undirected role %s".formatted(directedRoles, undirectedRole));
			}
		}

		return result;
	}

	/**
	 * Returns a list containing all {@link SpecItem}s of <code>issueUpdates</code>
	 * containing all updates that also happened to items linked to these items since
	 * the <code>lastScanTimestamp</code>.
	 *
	 * @param lastScanTimestamp the timestamp of the last scan. Only updates since
	 *                          then are retrieved
	 * @return Returns a list containing all {@link SpecItem}s of
	 * <code>issueUpdates</code> containing all updates that also
	 * happened to items linked to these items since the
	 * <code>lastScanTimestamp</code>.
	 */
	public List<SpecItem> withAdditionalUpdatedItems(long lastScanTimestamp, List<SpecItem> issueUpdates) throws BugTrackerException, StorageException {
		// Without configured link roles no link updates are fetched and the input list is returned
		// unchanged.
		if (includedWorkItemLinkRoles.isEmpty()) {
			return issueUpdates;
		}

		// Maps external id of an item to its update timestamp to all updates that
		// happened to the item. NavigableMaps are used since we need to query them
		// for the biggest timestamp smaller than X.
		Map<String, NavigableMap<Long, SpecItem>> specItemsByExternalIdAndUpdateTimestamp =
				groupSpecItemsByExternalIdAndUpdateTimestamp(issueUpdates);
		// Each additional update is put back into the map, so later link updates for the same item
		// start from the state it produced.
		for (IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate linkUpdate : getLinkUpdates(lastScanTimestamp)) {
			for (SpecItem additionalUpdate :
					extractAdditionalUpdates(specItemsByExternalIdAndUpdateTimestamp, linkUpdate)) {
				specItemsByExternalIdAndUpdateTimestamp.computeIfAbsent(additionalUpdate.getId().getExternalId(),
						ignored -> new TreeMap<>()).put(additionalUpdate.getUpdated(), additionalUpdate);
			}
		}
		// Items come out grouped by external id, and within each id in ascending update timestamp
		// order.
		return specItemsByExternalIdAndUpdateTimestamp.values().stream().map(SortedMap::values).flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * Groups the <code>specItems</code> by their external ID and their update
	 * timestamp.
	 */
	private static Map<String, NavigableMap<Long, SpecItem>> groupSpecItemsByExternalIdAndUpdateTimestamp(List<SpecItem> issueUpdates) {
		// Two updates of the same item with the same update timestamp make the collector throw.
		return issueUpdates.stream().collect(Collectors.groupingBy(specItem -> specItem.getId().getExternalId(),
				Collectors.toMap(MelnevoIssue::getUpdated, Function.identity(),
						CollectionUtils.throwingMerger(MelnevoIssue::getUpdated), TreeMap::new)));
	}

	private List<SpecItem> extractAdditionalUpdates(Map<String, NavigableMap<Long, SpecItem>> specItemsByExternalIdAndUpdateTimestamp, IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate linkUpdate) throws StorageException {
		// The link change is applied to the item state valid at this time, found with floorEntry.
		long timestamp = linkUpdate.getAttributes().getChangedDate().toInstant().toEpochMilli();
		int sourceItemId = linkUpdate.getAttributes().getSourceItemId();
		int targetItemId = linkUpdate.getAttributes().getTargetItemId();
		boolean relationWasAdded = linkUpdate.getAttributes().isActive();
		String linkType = linkUpdate.getAttributes().getLinkType();

		SpecItem lastKnownSourceItem = getLastKnownItem(sourceItemId, timestamp, specItemsByExternalIdAndUpdateTimestamp);

		SpecItem lastKnownTargetItem = getLastKnownItem(targetItemId, timestamp, specItemsByExternalIdAndUpdateTimestamp);

		List<SpecItem> result = new ArrayList<>(2);
		calculateAdditionalUpdate(lastKnownSourceItem, targetItemId, linkType, timestamp,
				relationWasAdded).ifPresent(result::add);
		// The target item sees the link under the opposite role; when there is none, get returns
		// null and the target is not updated.
		calculateAdditionalUpdate(lastKnownTargetItem, sourceItemId,
				oppositeWorkItemLinkRoles.get(linkType), timestamp, relationWasAdded).ifPresent(result::add);
		return result;
	}

	private Optional<SpecItem> calculateAdditionalUpdate(SpecItem lastKnownSourceItem, int targetItemId, String linkType, long timestamp, boolean relationWasAdded) {
		if (updateItemRelations(lastKnownSourceItem, targetItemId, linkType,
				relationWasAdded)) {
			// The changed copy gets the link change time as its update timestamp, which is its key
			// when put back into the map.
			lastKnownSourceItem.setUpdated(timestamp);
			return Optional.of(lastKnownSourceItem);
		}

		return Optional.empty();
	}

	/**
	 * Updates the <code>item</code>'s relations to reflect a change in the
	 * relation given by the <code>linkType</code> and <code>targetItemId</code>.
	 *
	 * @param item            the item that has been changed
	 * @param targetItemId    the id of the relation item at the other end
	 * @param internalLinkType the id of the relation type. This expect the internal ID as returned by the REST
	 *                        API (e.g.: System.LinkTypes.Related)
	 * @param relationWasAdded    true if the relation was added, false if it was removed
	 * @return true, if the item was actually changed
	 */
	@SuppressWarnings("SameParameterValue")
	private boolean updateItemRelations(SpecItem item, int targetItemId, String internalLinkType, boolean relationWasAdded) {
		// A null item means it is neither in this scan's updates nor in the previous index.
		if (item == null || internalLinkType == null) {
			// we don't have a full item, we can't calculate a team scale id for it, so
			// we can't store an update for it.
			return false;
		}

		String humanReadableLinkType = includedWorkItemLinkRoles.get(internalLinkType);
		if (humanReadableLinkType == null) {
			// ignore the relation
			return false;
		}

		MelnevoIssue.MelnevoIssueId otherElementId =
				new MelnevoIssue.MelnevoIssueId(connectorId, String.valueOf(targetItemId));

		// Parent links are kept as the single parent id, not in the linked item lists.
		if ("System.LinkTypes.Hierarchy-Reverse".equals(internalLinkType)) {
			// Handle hierarchical relations
			return updateParentId(item, relationWasAdded, otherElementId);
		}

		List<MelnevoIssue.MelnevoIssueId> linkedItems = item.getLinkedSpecItems(humanReadableLinkType);
		// Returning false here keeps unchanged items from being recorded as a new update.
		if (linkedItems.contains(otherElementId) == relationWasAdded) {
			// relation already in sync
			return false;
		}

		if (relationWasAdded) {
			return linkedItems.add(otherElementId);
		} else {
			return linkedItems.remove(otherElementId);
		}
	}

	private static boolean updateParentId(SpecItem item, boolean relationWasAdded, MelnevoIssue.MelnevoIssueId otherElementId) {
		Optional<MelnevoIssue.MelnevoIssueId> existingParentId = item.getParentId();

		if (relationWasAdded) {
			// Adding a parent replaces any different existing parent.
			if (existingParentId.isEmpty() || !existingParentId.get().equals(otherElementId)) {
				item.setParentId(otherElementId);
				return true;
			}
		} else {
			// Removing only clears the parent when it is the one named by the link update.
			if (existingParentId.isPresent() && existingParentId.get().equals(otherElementId)) {
				item.setParentId(null);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a copy of the latest known update of the item with the given
	 * <code>itemId</code> at or before the given <code>timestamp</code>. If no
	 * such update is known, the item is read from the previous index.
	 */
	private SpecItem getLastKnownItem(int itemId, long timestamp, Map<String, NavigableMap<Long, SpecItem>> specItemsByExternalIdAndUpdateTimestamp) throws StorageException {
		Map.Entry<Long, SpecItem> latestEntry =
				specItemsByExternalIdAndUpdateTimestamp.getOrDefault(String.valueOf(itemId), Collections.emptyNavigableMap()).floorEntry(timestamp);
		if (latestEntry != null) {
			// A copy is changed, so the earlier update already in the map keeps its state.
			return latestEntry.getValue().copy();
		}
		return previousSpecItemIndex.getIssue(new MelnevoIssue.MelnevoIssueId(connectorId, String.valueOf(itemId)));
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdates(long lastScanTimestamp) throws BugTrackerException {
		try {
			String workItemTypes = null;
			// The API is queried with undirected link type names; duplicates from both directions
			// are dropped.
			String linkTypesString = String.join(",", getIncludedLinkTypesWithoutDirection());
			Instant lastScan = Instant.ofEpochMilli(lastScanTimestamp);
			// An empty project set means link updates of all projects are fetched in one query.
			if (projects.isEmpty()) {
				return getLinkUpdatesForAllProjects(linkTypesString, workItemTypes, lastScan);
			} else {
				List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> result = new ArrayList<>();
				for (String project : projects) {
					result.addAll(getLinkUpdatesForProject(project, linkTypesString, workItemTypes, lastScan));
				}
				return result;
			}
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the work item link updates from the repository failed", e);
		}
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdatesForProject(String project, String linkTypes, String workItemTypes, Instant lastScan) throws ServiceCallException {
		return getWorkItemLinkUpdates(() -> workItemRestClient.getWorkItemLinkUpdatesForProject(project,
				linkTypes, workItemTypes, lastScan),
				token -> workItemRestClient.getWorkItemLinkUpdatesForProjectContinuation(project, token));
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getLinkUpdatesForAllProjects(String linkTypesString, String workItemTypes, Instant lastScan) throws ServiceCallException {
		return getWorkItemLinkUpdates(() -> workItemRestClient.getWorkItemLinkUpdates(linkTypesString,
				workItemTypes, lastScan), workItemRestClient::getWorkItemLinkUpdatesContinuation);
	}

	private List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> getWorkItemLinkUpdates(Supplier<Call<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse>> initialCallProvider, Function<String, Call<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse>> continuationCallProvider) throws ServiceCallException {
		IWorkItemRestClient.GetWorkItemLinkUpdatesResponse response =
				requestScheduler.schedule(initialCallProvider.get());
		List<IWorkItemRestClient.GetWorkItemLinkUpdatesResponse.WorkItemLinkUpdate> linkUpdates =
				new ArrayList<>(response.getLinkUpdates());
		// Batches are fetched until the last one, each through the rate limiter, and appended in
		// order.
		while (!response.isLastBatch()) {
			response = requestScheduler.schedule(continuationCallProvider.apply(response.getContinuationToken()));

			linkUpdates.addAll(response.getLinkUpdates());
		}
		return linkUpdates;
	}

	private List<String> getIncludedLinkTypesWithoutDirection() {
		return includedWorkItemLinkRoles.keySet().stream().map(AzureDevOpsAdditionalLinkResolver::calculateLinkRoleWithoutDirection).distinct().toList();
	}

	private static String calculateLinkRoleWithoutDirection(String role) {
		// Removes the final "-part", e.g. "System.LinkTypes.Hierarchy-Reverse" becomes
		// "System.LinkTypes.Hierarchy"; a role without a hyphen is unchanged.
		return role.replaceAll("-[^-]+$", "");
	}
}
