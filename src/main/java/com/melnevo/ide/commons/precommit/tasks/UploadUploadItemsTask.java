/*
 * Uploads the changed files of one target slot to the server as pre-commit data, waits for the
 * server's finding delta and records it as finding updates for that slot. run() first invalidates
 * the slot's stored results, then uploadUploadItems sends the contents of updated files and the
 * uniform paths of removed files, polls for the result and converts it. Each finding in the delta
 * is tied back to a local resource by matching its uniform path against the remote uniform paths
 * of the uploaded items, and findings with no match are dropped. If the call is interrupted or a
 * service call fails, the slot is still updated, with an empty finding list.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.melnevo.ide.commons.client.ServiceCallUtils;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Task for uploading a collection of {@link UploadItem}s to Melnevo and getting the pre-commit results.
 */
public class UploadUploadItemsTask extends TaskBase {

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger(UploadUploadItemsTask.class);

	/** The target slot and base commit to which the changes should be uploaded. */
	private final UploadTarget target;

	/** The UploadItems to upload. */
	private final Collection<UploadItem> items;

	/** Resource resolution service. */
	private final IResourceResolutionService resourceResolutionService;

	/** The Melnevo server manager. */
	private final IMelnevoServerManager serverManager;

	/** The Melnevo connector service. */
	private final IMelnevoConnectorService connectorService;

	/** The pre-commit results store. */
	private final IPreCommitResultsStore preCommitResultsStore;

	/** The notification service. */
	private final INotificationService notificationService;

	/** Constructor. */
	public UploadUploadItemsTask(IServiceRegistry serviceRegistry, UploadTarget target, Collection<UploadItem> items) {
		// The title puts the project id first ({1}) and the server id second ({0}), for example
		// "Fetching pre-commit results for myProject @ myServer".
		super(target.getTargetSlot(),
				MessageFormat.format("Fetching pre-commit results for {1} @ {0}", target.getTargetSlot().getServerId(),
						target.getTargetSlot().getProjectId()), ETaskVisibility.OBVIOUS);
		this.target = target;
		this.items = items;
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.preCommitResultsStore = serviceRegistry.getService(IPreCommitResultsStore.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
	}

	/**
	 * Uploads the items and fetches the pre-commit results from Melnevo.
	 * Melnevo might still be analyzing the uploaded code, so we might have
	 * to poll repeatedly until we have the results.
	 */
	@Override
	protected void run() {
		LOGGER.traceEntry(null, target, items);
		TargetSlot targetSlot = target.getTargetSlot();

		try {
			// Old results are discarded before uploading. The success path and both catch blocks
			// then call updateResults for the same slot, so the slot always ends with a fresh
			// update.
			preCommitResultsStore.invalidateResults(targetSlot);

			Collection<FindingUpdate> findingUpdates = uploadUploadItems(target, items);

			preCommitResultsStore.updateResults(targetSlot, findingUpdates, items);

			notificationService.showPreCommitResultsAvailableInfo(targetSlot, findingUpdates);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			// An interruption records no findings for the items and, unlike a service failure,
			// shows the user nothing.
			preCommitResultsStore.updateResults(targetSlot, Collections.emptyList(), items);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			preCommitResultsStore.updateResults(targetSlot, Collections.emptyList(), items);

			// Only the service failure reaches the user, through its localized message.
			notificationService.reportUserFriendlyError(e.getLocalizedMessage());
		} finally {
			LOGGER.traceExit();
		}
	}

	private Collection<FindingUpdate> uploadUploadItems(UploadTarget target, Collection<UploadItem> items) throws ServiceCallException, InterruptedException {
		TargetSlot targetSlot = target.getTargetSlot();
		String projectId = targetSlot.getProjectId();
		NamedServerDetails serverDetails = serverManager.getServer(targetSlot.getServerId());
		CommitDescriptor baseCommit = target.getBaseCommit();

		LOGGER.debug("Uploading pre-commit changes to {} @ {} for {}", projectId, serverDetails, baseCommit);
		// Updated items are sent with their file contents and removed items with their uniform
		// paths only. An item that is neither updated nor removed is sent in neither collection.
		connectorService.uploadPreCommitData(serverDetails, projectId, baseCommit, computeUpdatedPaths(items), computeRemovedPaths(items));

		// Each attempt returns the fetched Optional as it is, and an empty one means the server
		// has no results yet. The 5-second interval given here must stay in step with the wait
		// stated in the debug message.
		FindingDelta delta = ServiceCallUtils.pollRepeatedly(() -> {
			LOGGER.debug("Attempting to fetch pre-commit results from {} @ {}", projectId, serverDetails);
			Optional<FindingDelta> result = connectorService.fetchPreCommitResult(serverDetails, projectId);

			if (result.isPresent()) {
				LOGGER.debug("Got pre-commit results");
			} else {
				LOGGER.debug("Got no pre-commit results yet; trying again in 5 seconds");
			}

			return result;
		}, 5, TimeUnit.SECONDS);

		return convertToFindingUpdates(delta);
	}

	private Collection<FindingUpdate> convertToFindingUpdates(FindingDelta delta) {
		// Findings in changed code are reported with the MISSED type. The three lists are merged
		// with unionSet, so updates that are equal across lists appear only once.
		Collection<FindingUpdate> addedFindingsInUpload = extractFindingUpdates(FindingUpdate.EType.ADDED, delta.getAddedFindings());
		Collection<FindingUpdate> findingsInChangedCodeInUpload = extractFindingUpdates(FindingUpdate.EType.MISSED, delta.getFindingsInChangedCode());
		Collection<FindingUpdate> removedFindingsInUpload = extractFindingUpdates(FindingUpdate.EType.REMOVED, delta.getRemovedFindings());

		return CollectionUtils.unionSet(addedFindingsInUpload, findingsInChangedCodeInUpload, removedFindingsInUpload);
	}

	private Map<UniformPath, String> computeUpdatedPaths(Collection<UploadItem> uploadItems) {
		Map<UniformPath, String> updatedUniformPaths = new HashMap<>();
		// Only items reporting isUpdated are included. A file whose contents cannot be read is
		// left out without a warning, so the server gets neither new contents nor a removal for
		// it.
		for (UploadItem uploadItem : CollectionUtils.filter(uploadItems, UploadItem::isUpdated)) {
			UniformPath uniformPath = uploadItem.getRemoteResource().getUniformPath();

			Optional<String> contents = resourceResolutionService.readContents(uploadItem.getResource());
			if (contents.isPresent()) {
				// If two items map to the same uniform path, the contents read later replace the
				// earlier ones in the map.
				updatedUniformPaths.put(uniformPath, contents.get());
			}
		}
		return updatedUniformPaths;
	}

	private static Set<UniformPath> computeRemovedPaths(Collection<UploadItem> uploadItems) {
		Set<UniformPath> removedUniformPaths = new HashSet<>();
		// Removed files carry no contents, so only their remote uniform paths are collected.
		for (UploadItem uploadItem : CollectionUtils.filter(uploadItems, UploadItem::isRemoved)) {
			UniformPath uniformPath = uploadItem.getRemoteResource().getUniformPath();
			removedUniformPaths.add(uniformPath);
		}
		return removedUniformPaths;
	}

	private Collection<FindingUpdate> extractFindingUpdates(FindingUpdate.EType change,
															Collection<TrackedFinding> trackedFindings) {
		Collection<FindingUpdate> findingUpdatesInUpload = new ArrayList<>();

		// Findings that cannot be resolved are skipped, so the result can hold fewer updates than
		// there are tracked findings.
		for (TrackedFinding trackedFinding : trackedFindings) {
			Optional<Finding> extractedFinding = extractFinding(trackedFinding);
			if (extractedFinding.isPresent()) {
				findingUpdatesInUpload.add(new FindingUpdate(change, extractedFinding.get()));
			}
		}

		return findingUpdatesInUpload;
	}

	/**
	 * Extracts a single {@link Finding} from the given {@link TrackedFinding} by searching for a corresponding
	 * {@link UploadItem} among the uploaded items.
	 * @return an {@link Optional} resolved {@link Finding}, if a corresponding {@link UploadItem} could be found and
	 * the finding could be extracted.
	 */
	private Optional<Finding> extractFinding(TrackedFinding trackedFinding) {
		// The finding's location path is converted into the same UniformPath type that the upload
		// items use, so the equality check below can succeed.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(trackedFinding.getLocation().getUniformPath());
		// Every uploaded item is scanned for each finding, whatever its change type, removed items
		// included. If several items share the path, any one of them may be returned.
		Optional<UploadItem> matchedUploadItem = items.stream()
				.filter(item -> item.getRemoteResource().getUniformPath().equals(uniformPath))
				.findAny();
		if (!matchedUploadItem.isPresent()) {
			return Optional.empty();
		}
		// The finding is placed on the base commit's branch and tied to both the local resource
		// and the remote resource of the matched item.
		Optional<Finding> finding = FindingUtils
				.extractFinding(trackedFinding, target.getBaseCommit().getBranchName(),
						matchedUploadItem.get().getResource(), matchedUploadItem.get().getRemoteResource());
		if (!finding.isPresent()) {
			LOGGER.warn("Could not extract finding from DTO: {}", trackedFinding);
		}
		return finding;
	}
}
