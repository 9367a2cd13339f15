package com.melnevo.ide.commons.precommit.tasks;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadItem.EChange;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Collects the checkouts and base commit candidates of a single {@link TargetSlot} and builds its upload data. */
class SlotChangeCollector {

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger(SlotChangeCollector.class);

	/** The slot which this collector is responsible for. */
	private final TargetSlot targetSlot;

	/**
	 * The {@link ResourceReference}s that are included in the upload. Allows excluding specific files or folders
	 * from upload if desired.
	 */
	private final List<ResourceReference> selectedResources;

	/**
	 * If this is not empty, only files with these extensions will be contained in the generated upload item set.
	 */
	private final ImmutableSet<String> fileExtensionRestrictions;

	/** The project settings service. */
	private final IIDEProjectSettingsService projectSettingsService;

	/** The resource resolution service. */
	private final IResourceResolutionService resourceResolutionService;

	/** The notification service. */
	private final INotificationService notificationService;

	/** Map from checkout → local revision known on server. */
	private final Map<ICheckout, String> checkoutToLocalRevisionMap = new HashMap<>();

	/** Collection of all base commits any of the checkouts could be based upon. */
	private final Set<CommitDescriptor> baseCommitCandidates = new HashSet<>();

	SlotChangeCollector(IServiceRegistry serviceRegistry, TargetSlot targetSlot, List<ResourceReference> selectedResources,
						Collection<String> fileExtensionRestrictions) {
		LOGGER.traceEntry(null, targetSlot, selectedResources, fileExtensionRestrictions);
		this.targetSlot = targetSlot;
		this.selectedResources = selectedResources;
		this.fileExtensionRestrictions = ImmutableSet.copyOf(fileExtensionRestrictions);
		this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
		notificationService = serviceRegistry.getService(INotificationService.class);
		LOGGER.traceExit();
	}

	/**
	 * Adds the given checkout and the last local revision known on the server for this checkout to this collector.
	 * The checkout may or may not actually have any changes.
	 * @param newCandidates All commits the checkout could possibly have as base.
	 */
	void add(ICheckout checkout, String localRevision, Collection<CommitDescriptor> newCandidates) {
		LOGGER.traceEntry(null, checkout, localRevision, newCandidates);
		checkoutToLocalRevisionMap.put(checkout, localRevision);
		baseCommitCandidates.addAll(newCandidates);
		LOGGER.traceExit();
	}

	/** Builds the {@link UploadTarget} for the slot this collector is responsible for. */
	UploadTarget buildUploadTarget() throws FaultyValuesException {
		LOGGER.traceEntry();
		Preconditions.checkState(!baseCommitCandidates.isEmpty(),
				"Need to call 'add' at least once before 'buildUploadTarget'");

		long branches = baseCommitCandidates.stream().map(CommitDescriptor::getBranchName).distinct().count();
		if (branches > 1) {
			throw new FaultyValuesException("Not all repositories are on the same remote branch");
		}

		CommitDescriptor latestBaseCommit = baseCommitCandidates.stream()
				.max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
		return LOGGER.traceExit(new UploadTarget(targetSlot, latestBaseCommit));
	}

	/**
	 * Computes the {@link UploadItem}s to upload to Melnevo from all the checked out repositories. Filters out changes
	 * that are not selected for upload or don't fit the file extension restrictions.
	 */
	ImmutableSet<UploadItem> buildUploadItems() {
		LOGGER.traceEntry();
		ImmutableSet.Builder<UploadItem> uploadItems = ImmutableSet.builder();
		for (Map.Entry<ICheckout, String> entry : checkoutToLocalRevisionMap.entrySet()) {
			try {
				ICheckout checkout = entry.getKey();
				String sinceRevision = entry.getValue();
				ChangeSet changeSet = checkout.getChanges(sinceRevision);
				LOGGER.trace("Changes since base commit: {}", changeSet);
				changeSet = changeSet.filter(selectedResources);
				LOGGER.trace("Changes filtered by selection: {}", changeSet);
				if (fileExtensionRestrictions.isEmpty()) {
					LOGGER.trace("Filtering of changes by file extension disabled");
				} else {
					changeSet = changeSet.filterByFileExtensions(fileExtensionRestrictions);
					LOGGER.trace("Changes filtered by file extensions: {}", changeSet);
				}
				uploadItems.addAll(toUploadItems(changeSet));
			} catch (RepositoryException e) {
				LOGGER.catching(e);
				notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			}
		}
		return LOGGER.traceExit(uploadItems.build());
	}

	private ImmutableSet<UploadItem> toUploadItems(ChangeSet changes) {
		ImmutableSet.Builder<UploadItem> uploadItems = ImmutableSet.builder();
		uploadItems.addAll(toUploadItems(EChange.ADDED, changes.getCreatedFiles()));
		uploadItems.addAll(toUploadItems(EChange.MODIFIED, changes.getModifiedFiles()));
		uploadItems.addAll(toUploadItems(EChange.REMOVED, changes.getRemovedFiles()));
		return uploadItems.build();
	}

	private ImmutableSet<UploadItem> toUploadItems(EChange change, Set<ResourceReference> changedFiles) {
		return changedFiles.stream().map(changedFile -> toUploadItem(change, changedFile)).filter(Optional::isPresent)
				.map(Optional::get).collect(ImmutableSet.toImmutableSet());
	}

	private Optional<UploadItem> toUploadItem(EChange change, ResourceReference resourceReference) {
		long size = determineSize(change, resourceReference);

		Optional<RemoteResourceReference> remoteResource = toRemoteResourceOnBranch(resourceReference);
		if (!remoteResource.isPresent()) {
			LOGGER.debug("Could not determine remote resource for resource {}", resourceReference);
			return Optional.empty();
		}

		return Optional.of(new UploadItem(change, resourceReference, size, remoteResource.get()));
	}

	private long determineSize(EChange change, ResourceReference resourceReference) {
		if (change == EChange.ADDED || change == EChange.MODIFIED) {
			return resourceResolutionService.determineSize(resourceReference);
		}
		return 0;
	}

	private Optional<RemoteResourceReference> toRemoteResourceOnBranch(ResourceReference resourceReference) {
		IIDEProject project = resourceResolutionService.getContainingProject(resourceReference).orElse(null);
		if (project == null) {
			LOGGER.warn("Resource {} is not contained in a project", resourceReference);
			return Optional.empty();
		}

		ResourceReference projectReference = project.getRootDirectory().toReference();
		if (!resourceReference.isAtOrBelow(projectReference)) {
			LOGGER.warn("Resource {} is not physically below project root {}; we cannot map such resources.",
					resourceReference, projectReference);
			return Optional.empty();
		}

		IDEProjectSettings settings = projectSettingsService.getSettings(project);
		if (settings == null) {
			LOGGER.warn("Could not determine project settings for project {}", projectReference);
			return Optional.empty();
		}
		String projectRelativePath = ResourceReferenceUtils.create(projectReference, resourceReference).toString();
		PrefixMapping mapping = settings.findMelnevoPrefixMapping(projectRelativePath);
		if (mapping == null) {
			LOGGER.warn("Could not determine prefix mapping for project-relative path {}", projectRelativePath);
			return Optional.empty();
		}
		UniformPath uniformPath = mapping.makeUniformPath(projectRelativePath);

		if (resourceReference.isFolder()) {
			return Optional.of(RemoteResourceReference.forFolder(targetSlot.getServerId(), targetSlot.getProjectId(),
					targetSlot.getPreCommitBranch(), uniformPath));
		}

		return Optional.of(RemoteResourceReference.forFile(targetSlot.getServerId(), targetSlot.getProjectId(),
				targetSlot.getPreCommitBranch(), uniformPath));
	}
}
