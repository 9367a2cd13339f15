package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.google.common.collect.Sets;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase.WorkItemUpdateResult;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionModuleCache;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionWorkItemHistoryProvider;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.util.PolarionWorkToSpecItemResolvingUtils;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Responsible for importing work items from Polarion and their history.
 */
public class PolarionWorkItemImporter extends PolarionWorkItemHandlerBase {

	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionModuleCache moduleCache;
	private final Instant currentImportStart;

	/**
	 * @param currentImportStart used to track when this particular execution of importer is started. Used to save
	 * the event time of work item deletion during polling in case.
	 */
	public PolarionWorkItemImporter(@NotNull PolarionImportConfiguration configuration,
									@NotNull Instant currentImportStart) {
		super(configuration);

		polarionDocumentLocation = configuration.getPolarionDocumentLocation();

		// The resulting prefix ends with "workitem?id=", so a work item link is formed by
		// appending the work item id directly.
		this.workItemBaseUrl = configuration.getServiceClient().getCredentials().url() + "#/project/"
				+ polarionDocumentLocation.getProjectId() + "/workitem?id=";

		moduleCache = new PolarionModuleCache(configuration.getServiceClient());
		this.currentImportStart = currentImportStart;
	}

	/**
	 * Imports all {@link SpecItem}s inside the project configured in the import configuration
	 * by fetching them from the Polarion service.
	 */
	@NotNull
	public WorkItemUpdateResult<SpecItem> importWorkItems(@NotNull SpecItemIndex specItemIndex,
												@NotNull SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
												long lastScanTimestamp)
			throws PolarionServerException, StorageException, InterruptedException {
		try {
			// Retrieve possible work item status ids and names
			Map<String, String> possibleStatuses =
					configuration.getServiceClient().getWorkItemStatuses(polarionDocumentLocation.getProjectId()).getWithException();

			// First, determine all modules to be imported
			List<Module> modules =
					extractMatchingModules(configuration.getServiceClient()
							.getModules(polarionDocumentLocation.getProjectId(),
										polarionDocumentLocation.getLocation()).getWithException());
			// The cleaner is given no second index argument here; only the spec item index takes
			// part in cleanup.
			WorkItemCleaner<SpecItem> workItemCleaner =
					new WorkItemCleaner<>(specItemIndex, null, configuration.getConnectorId(),
										  configuration.getCleanupStrategy());

			// Cleanup runs before the incremental import and only needs the complete set of
			// current ids, so the fetch asks for just the ID and TYPE fields to keep the full scan
			// cheap.
			Map<MelnevoIssueId, Long> deletedIds = workItemCleaner.performCleanupIfNecessary(currentImportStart,
					() -> {
						try {
							return fetchWorkItems(modules, null, null,
												  EPolarionDefaultWorkItemField.ID.getPolarionFieldName(),
												  EPolarionDefaultWorkItemField.TYPE.getPolarionFieldName()).map(
									WorkItem::getId).collect(Collectors.toSet());
						} catch (PolarionServerException | InterruptedException e) {
							// Both failure kinds are wrapped because the supplier can only throw
							// PolarionServerException; an interrupt surfaces as a server exception
							// here, with the interrupt flag set again so it is not lost.
							if (e instanceof InterruptedException) {
								Thread.currentThread().interrupt();
							}
							throw new PolarionServerException("Failed to retrieve all polarion work items for " +
															  "deletion", e);
						}
					});
			WorkItemUpdateResult<SpecItem> importResult =
					performWorkItemImport(specItemIndex, specItemLatestRevisionCacheIndex, modules, possibleStatuses,
										  currentImportStart, lastScanTimestamp);
			// Deletions come from two sources, cleanup and recycle-bin detection. The same id can
			// appear in both, and the recycle-bin timestamp then wins because it is put last.
			Map<MelnevoIssueId, Long> allDeletedIds = new HashMap<>();
			allDeletedIds.putAll(deletedIds);
			allDeletedIds.putAll(importResult.deletedItemsWithTimestamp());
			return new WorkItemUpdateResult<>(importResult.updatedItems(), allDeletedIds);
		} catch (PolarionServerException e) {
			// The outer catch also rewraps the cleanup's own PolarionServerException, so callers
			// see one nested message chain for any retrieval failure.
			throw new PolarionServerException("Failed to retrieve polarion work items", e);
		}
	}

	@NotNull
	private WorkItemUpdateResult<SpecItem> performWorkItemImport(@NotNull IssueIndexBase<SpecItem> specItemIndex,
													   @NotNull SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex,
													   @NotNull List<Module> modules,
													   @NotNull Map<String, String> possibleStatuses,
													   @NotNull Instant currentImportStart,
													   long lastScanTimestamp)
			throws StorageException, PolarionServerException, InterruptedException {
		String connectorId = configuration.getConnectorId();
		// Only items updated since lastScanTimestamp are fetched, so recycle-bin detection below
		// covers only recently changed items, not the whole project.
		List<WorkItem> workItems = retrieveUpdatedWorkItems(modules, lastScanTimestamp).toList();

		// Recycle-bin filtering must run before the latest-update cache check, so that removed
		// items are reported as deleted rather than silently dropped as unchanged.
		Pair<List<WorkItem>, Map<MelnevoIssueId, Long>> filteredAndDeletedItems =
				filterAndDeleteItemsInRecycleBin(workItems, modules, currentImportStart, specItemIndex);
		workItems = filteredAndDeletedItems.getFirst();

		// This drops items already seen at their current update time, which avoids rebuilding
		// histories for items that a previous polling run already imported.
		workItems = new PolarionLatestUpdateCacheSupport(specItemIndex, connectorId)
				.determineWorkItemsUpdatedAfterLatestPolling(workItems);

		// Only the second list of the resolved pair is used, and it serves just to test whether
		// anything changed. Histories are built from workItems, not from this list.
		List<SpecItem> itemsAtLatestRevision =
				PolarionWorkToSpecItemResolvingUtils.buildSpecItemsWithLastUpdatedTimestamp(workItems, possibleStatuses,
						workItemBaseUrl, configuration,
						List.of(), moduleCache).extractSecondList();

		List<SpecItem> workItemHistories = Collections.emptyList();
		// if there are no updated items, no need to resolve the history
		if (!itemsAtLatestRevision.isEmpty()) {
			PolarionWorkItemHistoryProvider itemHistoryProvider =
					new PolarionWorkItemHistoryProvider(specItemIndex, specItemLatestRevisionCacheIndex,
														configuration.getServiceClient(), workItemBaseUrl,
														configuration, moduleCache);
			workItemHistories = itemHistoryProvider.createOrUpdateWorkItemHistories(workItems, possibleStatuses);
		}
		// Deletions are returned even when no item was updated, so removals are never lost on a
		// quiet run.
		return new WorkItemUpdateResult<>(workItemHistories, filteredAndDeletedItems.getSecond());
	}

	/**
	 * If a work item URI (i.e. [ ${WorkItem}PROJ-123 ] which has a common prefix but differs in suffix with the
	 * actual work item id) is not referenced in any of the matching modules, the work item is considered to be
	 * either removed or moved to the recycle bin.
	 * <p>
	 * Note that we are only looking for text href URI in the configured document location. So if a work item URI
	 * exists in a different document outside of this specified document location then as far as connector concerned
	 * it should be moved to recycle bin and thus be deleted in melnevo.
	 * <p>
	 * Assigns current import start time to the deleted work items that are already present in the index.
	 */
	@NotNull
	private Pair<List<WorkItem>, Map<MelnevoIssueId, Long>> filterAndDeleteItemsInRecycleBin(
			@NotNull List<WorkItem> workItems, @NotNull List<Module> modules,
			@NotNull Instant currentImportStart, @NotNull IssueIndexBase<SpecItem> specItemIndex) throws StorageException {
		// The ids are collected across all matching modules, so an item referenced in any one
		// document counts as present.
		Set<String> foundIds = new HashSet<>();

		// Scan all the modules and find the existing work item URIs
		for (Module module : modules) {
			// A module without home page content is scanned as empty text; all of its items are
			// then treated as deleted unless another module links them.
			String content = Optional.ofNullable(module.getHomePageContent()).map(Text::getContent).orElse("");
			Matcher matcher = configuration.getWorkItemLinkPattern().matcher(content);
			while (matcher.find()) {
				// The configured link pattern must define a named group "workItemId", otherwise
				// Matcher.group throws IllegalArgumentException.
				String workItemId = matcher.group("workItemId");
				if (!StringUtils.isEmpty(workItemId)) {
					foundIds.add(workItemId);
				}
			}
		}

		// Move any work items whose URI is not present in scanned text links to deleted map
		List<WorkItem> foundItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItems = new ArrayList<>();
		for (WorkItem workItem : workItems) {
			if (foundIds.contains(workItem.getId())) {
				foundItems.add(workItem);
			} else {
				deletedItems.add(new MelnevoIssueId(configuration.getConnectorId(), workItem.getId()));
			}
		}
		// signal deletion of those items which are present in the index
		Set<MelnevoIssueId> existingDeletedItems = specItemIndex.getContainedKeys(deletedItems);

		// toMap cannot see duplicate keys here because the input is a Set.
		return Pair.createPair(foundItems,
				existingDeletedItems.stream().collect(Collectors.toMap(Function.identity(),
							// eventTime of deletion should be current import start time
							ignored -> currentImportStart.toEpochMilli())));
	}

	@NotNull
	private List<Module> extractMatchingModules(@NotNull Collection<Module> modules) {
		List<Module> matchingModules = new ArrayList<>();
		// The regexps are deduplicated, but a module matching two different regexps is still added
		// twice to the result.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// The regex is matched case-insensitively and must cover the whole module id, because
			// matches() is used rather than find().
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModules.addAll(modules.stream()
										  .filter(module -> module.getId() != null)
										  .filter(module -> documentNamePattern.matcher(module.getId()).matches())
										  .toList());
		}
		return matchingModules;
	}

}
