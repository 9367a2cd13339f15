/*
 * Rebuilds the history of Polarion work items as SpecItems, one per relevant revision, for an
 * incremental import. createOrUpdateWorkItemHistories reads the last imported revision of each
 * work item id from a cache and runs one WorkItemHistoryRetrievalTask per work item on a worker
 * pool. It then turns the collected revisions into SpecItems and writes the newest processed
 * revision back to the cache. Tasks also record items linked or unlinked under an included link
 * role. These are fetched afterwards in the revision of that change and kept only if they are
 * already known or were updated in this run.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.FieldDiff;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestRevisionCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.solmerio.lib.commons.concurrent.MoreExecutors;

/**
 * This class is used to generate the history of one or more work items. For any work items given, it will retrieve its change history, and for every change generate the corresponding full work item object at that time.
 * <p>
 * Work items which are linked or unlinked in these changes (with an included link role) are retrieved in the revision of that change as well.
 */
public class PolarionWorkItemHistoryProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the items from the previous import. A linked work item that is neither in this index
     * nor updated in this run is left out of the linked history.
     */
    private final IssueIndexBase<SpecItem> previousSpecItemIndex;

    private final PolarionLatestRevisionCacheSupport latestRevisionCacheSupport;

    private final PolarionServiceClient polarionClient;

    private final String workItemBaseUrl;

    private final PolarionImportConfiguration configuration;
    private final PolarionModuleCache moduleCache;

    public PolarionWorkItemHistoryProvider(IssueIndexBase<SpecItem> previousSpecItemIndex,
                                           SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
                                           PolarionServiceClient polarionClient, String workItemBaseUrl, PolarionImportConfiguration configuration, PolarionModuleCache moduleCache) {
        this.previousSpecItemIndex = previousSpecItemIndex;
        this.moduleCache = moduleCache;
        this.latestRevisionCacheSupport = new PolarionLatestRevisionCacheSupport(specItemLatestRevisionCacheIndex, configuration.getConnectorId());
        this.polarionClient = polarionClient;
        this.workItemBaseUrl = workItemBaseUrl;
        this.configuration = configuration;
    }

    /**
     * Using change history entries retrieve the state of each work item at the corresponding time. Work items in their creation revision are passed on separately.
     * <p>
     * Additionally, linked work items which are new or already known are added in the revision of the change that touched the link.
     */
    public List<SpecItem> createOrUpdateWorkItemHistories(List<WorkItem> workItems, Map<String, String> possibleStatuses) throws StorageException, InterruptedException {
        // The pool lives only for this call: the finally block shuts it down whether loading
        // succeeds or throws.
        ExecutorService executorService = buildExecutorService();

        try {
            // Maps each work item id to its last imported revision as a string. Ids that are
            // missing start at -1, so only the initial timestamp limits which of their changes are
            // taken.
            Map<String, String> latestRevisionById = latestRevisionCacheSupport.retrieveLatestKnownRevisions(workItems);

            PairList<Long, SpecItem> itemsWithLastUpdatedTimestamps = loadItemsWithLastUpdate(workItems, possibleStatuses, latestRevisionById, executorService);

            // Reached only if loading did not throw. An InterruptedException or a StorageException
            // leaves the cache unchanged.
            latestRevisionCacheSupport.storeLatestKnownRevisions(latestRevisionById);

            // The timestamps are dropped here. The SpecItems come back in the order they were
            // collected, which follows the task map rather than the input list.
            return itemsWithLastUpdatedTimestamps.extractSecondList();
        } finally {
            executorService.shutdown();
        }
    }

    private PairList<Long, SpecItem> loadItemsWithLastUpdate(List<WorkItem> workItems,
                                                             Map<String, String> possibleStatuses,
                                                             Map<String, String> latestRevisionById,
                                                             ExecutorService executorService) throws InterruptedException, StorageException {
        // Every task is submitted before any result is awaited, so the histories of all work items
        // are fetched in parallel.
        Map<WorkItemHistoryRetrievalTask, Future<?>> tasks = scheduleWorkItemHistoryRetrievalTasks(workItems, latestRevisionById, executorService);

        Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();
        PairList<Long, SpecItem> itemsWithLastUpdatedTimestamps = new PairList<>();
        // This is a HashMap, so results are taken in hash order and not in the order of the input
        // work items.
        for (Map.Entry<WorkItemHistoryRetrievalTask, Future<?>> taskEntry : tasks.entrySet()) {
            WorkItemHistoryRetrievalTask retrievalTask = taskEntry.getKey();
            try {
                // Blocks until the task finishes, after which its collections are complete. An
                // interrupt here propagates and aborts the whole load.
                taskEntry.getValue().get();

                itemsWithLastUpdatedTimestamps.addAll(PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(retrievalTask.getWorkItemInRevisions(), possibleStatuses, workItemBaseUrl, configuration, retrievalTask.getCreatedWorkItems(), moduleCache));

                additionalChangedWorkItems.addAll(retrievalTask.getAdditionalChangedWorkItems());
            } catch (ExecutionException e) {
                WorkItem item = retrievalTask.workItem;
                handleExecutionException(e, item);
                // When the history fails, the item falls back to its current state, dated by its
                // own updated time, so it still appears in the result.
                itemsWithLastUpdatedTimestamps.add(item.getUpdated().getTimeInMillis(), PolarionWorkToSpecItemResolvingUtils.buildSpecItem(item, configuration.getConnectorId(), possibleStatuses, workItemBaseUrl, configuration, moduleCache));
            }

            // This runs for both successful and failed tasks. For example, a task that processed
            // revisions 118 and then 125 stores "125" for its id, while a task that processed
            // nothing keeps its starting value.
            latestRevisionById.put(retrievalTask.workItem.getId(), String.valueOf(retrievalTask.getLatestKnownRevision()));
        }

        // Here we also include the items only linked by items which are changed.
        Set<MelnevoIssueId> updatedSpecItemIds = itemsWithLastUpdatedTimestamps.getSecondList().stream().map(MelnevoIssue::getId).collect(
			Collectors.toSet());
        // updatedSpecItemIds lets a linked item that was updated in this same run be included even
        // if the previous index does not know it yet.
        itemsWithLastUpdatedTimestamps.addAll(generateLinkedWorkItemHistory(possibleStatuses, updatedSpecItemIds, additionalChangedWorkItems));
        return itemsWithLastUpdatedTimestamps;
    }

    /**
     * @param item the item whose history could not be generated, named in the log message.
     */
    private static void handleExecutionException(ExecutionException executionException, WorkItem item) {
        // Server errors are expected and logged as warnings, and any other cause is logged as an
        // error; either way the caller goes on with the next item.
        Throwable cause = executionException.getCause();
        final String workItemUri = item.getUri();
        if (cause instanceof PolarionServerException) {
            LOGGER.warn("Could not generate history for the work item {}. Skipping to next work item.", workItemUri, executionException);
        } else {
            LOGGER.error("Unexpected failure, while generating history for work item {}. Skipping to next work item.", workItemUri, executionException);
        }
    }

    private @NonNull Map<WorkItemHistoryRetrievalTask, Future<?>> scheduleWorkItemHistoryRetrievalTasks(List<WorkItem> workItems, Map<String, String> latestRevisionById, ExecutorService executorService) {
        Map<WorkItemHistoryRetrievalTask, Future<?>> tasks = new HashMap<>();
        for (WorkItem item : workItems) {
            // The task class does not override equals, so tasks are map keys by identity and even
            // a duplicated work item gets its own task.
            WorkItemHistoryRetrievalTask task = new WorkItemHistoryRetrievalTask(configuration, polarionClient, item,
                Integer.parseInt(latestRevisionById.getOrDefault(item.getId(), "-1")));

            tasks.put(task, executorService.submit(task));
        }
        return tasks;
    }

    private ExecutorService buildExecutorService() {
        AtomicInteger threadIndex = new AtomicInteger(0);
        // Threads are named after the connector with a running index, for example connector "X"
        // gives "X-polarion-import-worker-0", then "-1". The pool is given 1 and
        // MAXIMUM_PARALLELISM as its bounds.
        return MoreExecutors.newCachedThreadPool(1, PolarionImportConfiguration.MAXIMUM_PARALLELISM,
                (Runnable r) -> new Thread(r, configuration.getConnectorId() + "-polarion-import-worker-" + threadIndex.getAndIncrement()));
    }

    private PairList<Long, SpecItem> generateLinkedWorkItemHistory(Map<String, String> possibleStatuses,
                                                                   Set<MelnevoIssueId> updatedSpecItemIds,
                                                                   Set<LinkedWorkItemChange> additionalChangedWorkItems) throws StorageException, InterruptedException {
        // All linked item requests are started here before any of them is awaited in the loop
        // below.
        final Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> itemsInRevision = scheduleAdditionChangedWorkItemRetrievals(additionalChangedWorkItems);

        final List<WorkItem> workItems = new ArrayList<>(itemsInRevision.size());
        for (LinkedWorkItemChange additionalChangedWorkItem : itemsInRevision.keySet()) {
            try {
                WorkItem item = itemsInRevision.get(additionalChangedWorkItem).getWithException();
                MelnevoIssueId linkedItemId = new MelnevoIssueId(configuration.getConnectorId(), item.getId());
                boolean isUpdatedSpecItem = updatedSpecItemIds.contains(linkedItemId);
                // A linked item is kept only if this run updated it or the previous import knows
                // it, so unknown items are not imported just because a link to them changed.
                if (isUpdatedSpecItem || previousSpecItemIndex.getIssue(linkedItemId) != null) {
                    // The item's updated time is overwritten with the time of the link change, so
                    // its SpecItem is dated by when the link was touched rather than by the item's
                    // own last edit.
                    item.getUpdated().setTimeInMillis(additionalChangedWorkItem.changeTimestamp().toEpochMilli());
                    workItems.add(item);
                }
            } catch (PolarionServerException | RuntimeException e) {
                LOGGER.warn("Could not generate work item history for linked work item {}, link will only be visible once the item was updated", additionalChangedWorkItem.workItemUri());
            }

        }

        // Linked work items are not treated as created work items here.
        return PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(workItems, possibleStatuses, workItemBaseUrl, configuration, Collections.emptyList(), moduleCache);
    }

    private @NonNull Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> scheduleAdditionChangedWorkItemRetrievals(
        Set<LinkedWorkItemChange> additionalChangedWorkItems
    ) {
        final Map<LinkedWorkItemChange, FutureWithException<WorkItem, PolarionServerException>> itemsInRevision = new HashMap<>();
        for (LinkedWorkItemChange additionalChangedWorkItem : additionalChangedWorkItems) {
            // The input is a set of records compared on URI, revision and timestamp, so the same
            // linked item reported for the same revision and time by several tasks is requested
            // only once.
            itemsInRevision.computeIfAbsent(additionalChangedWorkItem, ignored -> polarionClient.getWorkItemInRevision(
                    additionalChangedWorkItem.workItemUri(),
                    additionalChangedWorkItem.revision(),
                    configuration.getAllFieldIdsToBeFetched()
            ));
        }
        return itemsInRevision;
    }

    /**
     * Equality over all three components is what merges duplicate link changes from different
     * tasks in the shared set.
     */
    private record LinkedWorkItemChange(String workItemUri, String revision, Instant changeTimestamp) {
    }

    /**
     * Runs in a worker thread for one work item and fills only its own collections. The main
     * thread reads them through the synchronized getters after Future.get returns.
     */
    private static class WorkItemHistoryRetrievalTask implements Callable<Void> {

        private final PolarionImportConfiguration configuration;
        private final PolarionServiceClient polarionClient;
        private final WorkItem workItem;
        /**
         * Starts at the cached revision or -1, is raised to each processed revision in turn and is
         * read back by the caller for the cache.
         */
        private int latestKnownRevision;
        private final List<WorkItem> workItemInRevisions = new ArrayList<>();
        private final List<WorkItem> createdWorkItems = new ArrayList<>();
        private final Set<LinkedWorkItemChange> additionalChangedWorkItems = new HashSet<>();

        private WorkItemHistoryRetrievalTask(PolarionImportConfiguration configuration,
                                             PolarionServiceClient polarionClient, WorkItem workItem, int latestKnownRevision) {
            this.configuration = configuration;
            this.polarionClient = polarionClient;
            this.workItem = workItem;
            this.latestKnownRevision = latestKnownRevision;
        }

        @Override
        public synchronized Void call() throws InterruptedException, PolarionServerException {

            final String workItemUri = workItem.getUri();

            // Changes to the configured ignored fields are excluded from the history that is
            // requested.
            final List<Change> workItemHistory = polarionClient
                    .getWorkItemChangeHistory(workItemUri, configuration.getCustomFieldConfiguration().getIgnoredFields())
                    .getWithException();
            // A LinkedHashMap keeps the order of the returned history, so revisions are collected,
            // and latestKnownRevision is raised, in that same order.
            final Map<Change, FutureWithException<WorkItem, PolarionServerException>> openRequests = new LinkedHashMap<>();
            for (Change change : workItemHistory) {
                if (shouldSkipChange(latestKnownRevision, change)) {
                    continue;
                }

                // Only starts the request; it is awaited in the second loop, so all revisions of
                // this item are requested before any of them is awaited.
                openRequests.put(change, polarionClient.getWorkItemInRevision(
                        workItemUri,
                        change.getRevision(),
                        configuration.getAllFieldIdsToBeFetched()
                ));
                // Link diffs are examined only for changes that are not skipped, so already
                // imported or too old link changes add no linked items.
                investigateFieldChanges(change);
            }

            for (Change change : openRequests.keySet()) {
                // If any revision request fails, call throws, and the caller falls back to the
                // current state of the item instead of using these lists.
                final WorkItem workItemInRevision = openRequests.get(change).getWithException();

                workItemInRevisions.add(workItemInRevision);
                if (change.isCreation()) {
                    // Revisions from creation changes are also listed separately, so they can be
                    // converted as created items.
                    createdWorkItems.add(workItemInRevision);
                }

                // Always overwrite the latest known revision, there could be several per work item.
                latestKnownRevision = Integer.parseInt(change.getRevision());
            }

            // If no revision was known and no change was processed, the item is taken in its current state
            // with the newest revision of its change history.
            if (latestKnownRevision < 0 && !workItemHistory.isEmpty()) {
                // only possible if the change history is not empty, as its last entry is needed
                workItemInRevisions.add(workItem);
                // Reached only when every change was skipped, which with -1 means every change is
                // older than the initial timestamp. For example, if revisions 10, 14 and 20 are
                // all too old, the current item is added and 20 is stored.
                latestKnownRevision = Integer.parseInt(CollectionUtils.getLast(workItemHistory).getRevision());
            }

            // Without this step, an item whose newest state is not covered by a processed change
            // would be imported in an older state.
            ensureLatestRevisionIsPresent(workItem, workItemInRevisions);

            return null;
        }

        private boolean shouldSkipChange(int latestKnownRevision, Change change) {
            // Skips changes that were already imported or are older than the initial timestamp.
            // For example, with latestKnownRevision 120, revisions "118" and "120" are skipped and
            // "125" is kept unless its date is earlier. A non-numeric revision throws
            // NumberFormatException, which fails the task.
            return latestKnownRevision >= Integer.parseInt(
                    change.getRevision()) || change.getDate().getTime().toInstant().isBefore(configuration.getInitialTimestamp());
        }

        private void investigateFieldChanges(Change change) {
            for (FieldDiff diff : change.getDiffs()) {
                // Only diffs of the linked work items field matter. Removed links count as well as
                // added ones, so an unlinked item also gets the revision in which the link
                // disappeared.
                if (EPolarionDefaultWorkItemField.LINKED_WORK_ITEMS.getPolarionFieldName().equals(diff.getFieldName())) {
                    Stream.of(diff.getAdded(), diff.getRemoved())
                            .flatMap(Arrays::stream)
                            .filter(LinkedWorkItem.class::isInstance)
                            .map(LinkedWorkItem.class::cast)
                            .filter(linkedWorkItem -> configuration.getResolvedIncludedPolarionWorkItemLinkRoles().containsKey(linkedWorkItem.getRole().getId()))
                            .map(LinkedWorkItem::getWorkItemURI)
                            .map(wiu -> new LinkedWorkItemChange(wiu, change.getRevision(), change.getDate().toInstant()))
                            .forEach(additionalChangedWorkItems::add);
                }
            }

        }

        /**
         * Adds the work item in its current state if no revision was collected or if the last collected revision is
         * older than the current state.
         */
        private static void ensureLatestRevisionIsPresent(WorkItem workItem, List<WorkItem> workItemInRevisions) {
            // After the fallback in call, the last entry is the work item itself, whose updated
            // time is not before its own, so it is not added a second time.
            if (workItemInRevisions.isEmpty() || Objects.requireNonNull(CollectionUtils.getLast(workItemInRevisions)).getUpdated().before(workItem.getUpdated())) {
                workItemInRevisions.add(workItem);
            }
        }

        /**
         * Returns the live field, read by the caller only after the task has finished.
         */
        private synchronized int getLatestKnownRevision() {
            return latestKnownRevision;
        }

        /**
         * Returns the live list, not a copy; the caller only reads it after Future.get has
         * returned.
         */
        private synchronized List<WorkItem> getWorkItemInRevisions() {
            return workItemInRevisions;
        }

        /**
         * Returns the live list of creation revisions, which is always a subset of the work items
         * in revisions.
         */
        private synchronized List<WorkItem> getCreatedWorkItems() {
            return createdWorkItems;
        }

        /**
         * Returns the live set, which the caller merges into its shared set of linked changes.
         */
        private synchronized Set<LinkedWorkItemChange> getAdditionalChangedWorkItems() {
            return additionalChangedWorkItems;
        }
    }
}
