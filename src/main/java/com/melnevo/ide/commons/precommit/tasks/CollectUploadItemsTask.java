package com.melnevo.ide.commons.precommit.tasks;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Creates a {@link PreCommitSession} based on the {@link IPhysicalResource}s that have been selected by the user by
 * making use of the {@link ICheckoutFactory}. The task recognizes those selected resources that are under version
 * control and evaluates which one of those are mapped to a Melnevo project. For each project a so-called
 * {@link UploadTarget} is created, which also determines all changed, added or deleted resources for which there are
 * changes that have not yet been committed. Moreover, for each {@link UploadTarget} the current base revision is
 * determined from the Java IDE's version control system.
 */
public class CollectUploadItemsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(CollectUploadItemsTask.class);
	/**
	 * Defines the maximum number of changeset revisions that will be checked before the precommit analysis is canceled.
	 */
	private static final int MAX_NUMBER_CHANGESET_REVISIONS = 10;

	private final Set<IPhysicalResource> selectedResources;

	/**
	 * <code>true</code> iff all selected resources have to be located inside a configured IDE project. If
	 * <code>false</code>, resources in projects without a Melnevo project are ignored.
	 */
	private final boolean failOnNonMelnevoResources;

	private final ITaskCallback<PreCommitSession> callback;

	private final ICheckoutFactory checkoutFactory;
	private final IMelnevoServerManager serverManager;
	private final IMelnevoConnectorService connectorService;
	private final IIDEProjectSettingsService projectSettingsService;
	private final INotificationService notificationService;
	private final IServiceRegistry serviceRegistry;

	public CollectUploadItemsTask(IServiceRegistry serviceRegistry, Set<IPhysicalResource> selectedResources,
			boolean failOnNonMelnevoResources, ITaskCallback<PreCommitSession> callback) {
		super(CollectUploadItemsTask.class, "Collecting files for pre-commit analysis");
		this.selectedResources = selectedResources;
		this.failOnNonMelnevoResources = failOnNonMelnevoResources;
		this.callback = callback;
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, selectedResources, failOnNonMelnevoResources);
		try {
			// Any FaultyValuesException from collecting or validating goes to the callback as an
			// error instead of propagating from the task.
			callback.success(LOGGER.traceExit(doRun()));
		} catch (FaultyValuesException e) {
			callback.error(LOGGER.traceExit(e));
		}
	}

	private PreCommitSession doRun() throws FaultyValuesException {
		LOGGER.debug("Collecting upload items for selected resources {}.",
				() -> selectedResources.stream().map(IPhysicalResource::toReference).collect(Collectors.toList()));
		// An empty selection fails at once rather than producing a session with no targets.
		if (selectedResources.isEmpty()) {
			throw new FaultyValuesException("No resources have been selected.");
		}

		PreCommitSession session = buildSession();

		// Server limits are fetched only after the session is fully built, and only for its upload
		// targets.
		return augmentSessionWithServerLimits(session);
	}

	/**
	 * @throws FaultyValuesException
	 *             If not all selected resources are under version control, located inside a configured IDE project or if
	 *             there is no base revision for some upload target.
	 */
	private PreCommitSession buildSession() throws FaultyValuesException {
		// The scope is computed first, so checkouts are opened only for projects mapped to a
		// Melnevo project.
		Scope scope = determineScope();

		// All checkouts are opened once up front and closed together at the end.
		Map<IIDEProject, ICheckout> checkoutsByMappingRoot = new HashMap<>();
		try {
			for (IIDEProject mappingRoot : scope.getMappingRoots()) {

				// A project without a supported checkout aborts the whole session; the message
				// lists the supported systems sorted by display name.
				ICheckout checkout = tryToOpenCheckout(mappingRoot).orElseThrow(() -> {
					ImmutableList<? extends ISupportedCheckout> supportedCheckouts = checkoutFactory
							.getSupportedCheckouts();
					ImmutableList<String> supportedCheckoutNames = Ordering.natural()
							.immutableSortedCopy(Iterables.transform(supportedCheckouts,
									ISupportedCheckout::getDisplayName));
					return new FaultyValuesException(MessageFormat.format(
							"Not all selected projects are under version control. "
									+ "The following version-control systems are supported: {0}.",
							Joiner.on(", ").join(supportedCheckoutNames)));
				});

				LOGGER.debug("Adding checkout {} to mapping root {}", () -> checkout,
						() -> mappingRoot.getRootDirectory().toReference());
				checkoutsByMappingRoot.put(mappingRoot, checkout);
			}

			List<ResourceReference> selectedReferences = CollectionUtils.map(selectedResources,
					IPhysicalResource::toReference);

			ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> uploadsByTarget = getUploadsByTarget(scope,
					selectedReferences, checkoutsByMappingRoot);

			LOGGER.debug("Collected upload items {}", uploadsByTarget);
			return new PreCommitSession(uploadsByTarget);
		} finally {
			// Runs on both success and failure, so checkouts opened before an exception are closed
			// too.
			closeCheckouts(checkoutsByMappingRoot.values());
		}
	}

	/**
	 * Builds the {@link UploadItem}s per {@link UploadTarget} from the checkouts of the given scope and the resources
	 * selected by the user. The file extensions of the corresponding project are fetched once per
	 * {@link TargetSlot}.
	 * 
	 * @throws FaultyValuesException
	 *             If the file extensions cannot be obtained or any slot does not have a revision that exists on the
	 *             server.
	 */
	private ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> getUploadsByTarget(Scope scope,
			List<ResourceReference> selectedReferences, Map<IIDEProject, ICheckout> checkoutsByMappingRoot)
			throws FaultyValuesException {

		ImmutableMap.Builder<UploadTarget, ImmutableSet<UploadItem>> uploadsByTarget = ImmutableMap.builder();
		// One upload target per slot; a failure for any slot fails the whole session.
		for (TargetSlot slot : scope.getTargetSlots()) {
			Set<String> fileExtensionsForProject;
			try {
				// One server call per slot, shared by all checkouts of that slot.
				fileExtensionsForProject = connectorService.getFileExtensionsForProject(
						serverManager.getServer(slot.getServerId()), slot.getProjectId());
			} catch (ServiceCallException e) {
				throw new FaultyValuesException("Error obtaining file extensions from server", e);
			}
			// Several mapping roots can share a checkout, and the set keeps each checkout once.
			Set<ICheckout> checkouts = scope.getMappingRoots(slot).stream().map(checkoutsByMappingRoot::get)
					.collect(Collectors.toSet());
			SlotChangeCollector changeCollector = new SlotChangeCollector(serviceRegistry, slot, selectedReferences,
					fileExtensionsForProject);

			for (ICheckout checkout : checkouts) {
				// Each checkout gets its own base revision, which may differ between checkouts of
				// the same slot.
				Pair<String, List<CommitDescriptor>> stringSetPair = collectBaseCommits(slot, checkout);
				LOGGER.debug("Adding base commit candidates {} for local revision {} to checkout {}",
						stringSetPair::getSecond, stringSetPair::getFirst, () -> checkout);
				changeCollector.add(checkout, stringSetPair.getFirst(), stringSetPair.getSecond());
			}

			uploadsByTarget.put(changeCollector.buildUploadTarget(), changeCollector.buildUploadItems());
		}
		return uploadsByTarget.build();
	}

	/**
	 * Determines the scope of the pre-commit analysis. If the resource is located inside an IDE project and that
	 * project is configured to be uploaded to a certain project in Melnevo, the resource is added to the
	 * corresponding {@link TargetSlot} of {@link Scope}, which is also returned.
	 * 
	 * @throws FaultyValuesException
	 *             If not all selected resources are located within an IDE project or if not all projects that contain a
	 *             selected resource are configured to a Melnevo project (the latter is only checked if
	 *             failOnNonMelnevoResources is <code>true</code>).
	 */
	private Scope determineScope() throws FaultyValuesException {
		Scope scope = new Scope();

		for (IPhysicalResource selectedResource : selectedResources) {
			// A resource outside any IDE project always fails, whatever
			// failOnNonMelnevoResources says.
			IIDEProject mappingRoot = selectedResource.getIDEProject().orElseThrow(() -> new FaultyValuesException(
					"Not all selected resources are located within a project."));

			Optional<TargetSlot> slot = determineTargetSlot(mappingRoot);
			if (!slot.isPresent()) {
				if (failOnNonMelnevoResources) {
					throw new FaultyValuesException("Not all selected projects have a Melnevo project configured.");
				} else {
					// ignore resources that are located inside projects that are not configured to be uploaded to
					// Melnevo
					continue;
				}
			}

			LOGGER.trace("Adding mapping root {} to slot {}",
					() -> mappingRoot.getRootDirectory().toReference(), slot::get);
			// Resources of one project collapse into a single mapping root per slot, since the
			// multimap holds each pair once.
			scope.add(slot.get(), mappingRoot);
		}

		return scope;
	}

	private Optional<TargetSlot> determineTargetSlot(IIDEProject project) {
		IDEProjectSettings settings = projectSettingsService.getSettings(project);
		// Any missing setting, disabled integration or unknown server means the project has no
		// slot, so determineScope either fails or skips it.
		if (settings == null || !settings.isMelnevoEnabled()) {
			return Optional.empty();
		}

		if (settings.getMelnevoServer() == null || settings.getMelnevoProject() == null) {
			return Optional.empty();
		}

		NamedServerDetails server = serverManager.getServer(settings.getMelnevoServer());
		if (server == null) {
			return Optional.empty();
		}

		// The pre-commit branch comes from the server details, so two projects on the same server
		// and project share one slot.
		return Optional.of(new TargetSlot(settings.getMelnevoServer(), settings.getMelnevoProject(),
				PreCommitUtils.getPreCommitBranch(server)));
	}

	/**
	 * Contains information about the pre-commit analysis <em>scope</em>: Which user-selected resources will be uploaded
	 * to which {@link TargetSlot} together with the set of {@link IIDEProject} that contain at least one of these
	 * resources.
	 */
	private static class Scope {
		/** The mapping roots per target slot. */
		private final SetMultimap<TargetSlot, IIDEProject> mappingRootsBySlot = HashMultimap.create();

		private void add(TargetSlot slot, IIDEProject project) {
			mappingRootsBySlot.put(slot, project);
		}
		
		private Collection<IIDEProject> getMappingRoots() {
			// A project mapped to several slots shows up once per slot here, but buildSession
			// keeps a single checkout for it in the map.
			return mappingRootsBySlot.values();
		}
	
		private Set<TargetSlot> getTargetSlots() {
			return mappingRootsBySlot.keySet();
		}

		private Set<IIDEProject> getMappingRoots(TargetSlot slot) {
			return mappingRootsBySlot.get(slot);
		}
	}

	/**
	 * Repository errors are shown to the user and then treated like a project without version
	 * control.
	 */
	private Optional<? extends ICheckout> tryToOpenCheckout(IIDEProject ideProject) {
		try {
			return checkoutFactory.openCheckout(ideProject);
		} catch (RepositoryException e) {
			notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			return Optional.empty();
		}
	}

	/**
	 * Scans the short history of the checkout to find a revision which Melnevo already knows.
	 * 
	 * @return The revision and a set of matching commits.
	 * @throws FaultyValuesException
	 *             If none of the most recent revisions is known to the server, or if reading the local repository or
	 *             contacting the server fails.
	 */
	private Pair<String, List<CommitDescriptor>> collectBaseCommits(TargetSlot slot, ICheckout checkout)
			throws FaultyValuesException {
		try {
			// Checks up to 10 recent revisions, newest first; a local branch with more unknown
			// revisions than that cannot find a base.
			List<String> revisions = checkout.getMostRecentRevisions(MAX_NUMBER_CHANGESET_REVISIONS);

			for (String revision : revisions) {
				// Looked up again for each revision, though the slot's server does not change
				// inside this loop.
				NamedServerDetails serverDetails = serverManager.getServer(slot.getServerId());
				List<CommitDescriptor> commits = connectorService.mapRevisionToCommits(serverDetails,
						slot.getProjectId(), revision);

				/*
				 * We only take those results that have at least one VCS mapping.
				 */
				if (!commits.isEmpty()) {
					// The first, most recent known revision wins, even if older revisions would
					// also match.
					return Pair.createPair(revision, commits);
				}
			}

			throw new FaultyValuesException("Could not determine base commit. Possible Reasons: " +
												MessageFormat
														.format("Local branch is more than {0} commits ahead of the server. ",
																MAX_NUMBER_CHANGESET_REVISIONS) +
												" Or the server has not finished the analysis");
		} catch (RepositoryException e) {
			throw new FaultyValuesException(
					"Could not determine base commit: There was an error when reading from the local repository.", e);
		} catch (ServiceCallException e) {
			throw new FaultyValuesException(
					"Could not determine base commit: Melnevo server not reachable or analysis not finished", e);

		}
	}

	private PreCommitSession augmentSessionWithServerLimits(PreCommitSession session) {

		ImmutableMap.Builder<UploadTarget, PreCommitServerLimits> serverLimitsByTarget = ImmutableMap.builder();
		Set<UploadTarget> uploadTargets = session.getUploadTargets();

		// Limits are requested once per server, not once per target.
		Map<String, Set<UploadTarget>> targetsByServerId = uploadTargets.stream()
				.collect(Collectors.groupingBy(t -> t.getTargetSlot().getServerId(), Collectors.toSet()));
		for (Map.Entry<String, Set<UploadTarget>> targetsForServerId : targetsByServerId.entrySet()) {
			String serverId = targetsForServerId.getKey();
			Set<UploadTarget> uploadTargetsWithServerId = targetsForServerId.getValue();

			// When the limits can't be fetched, the targets of that server are left without limits
			// and the session still goes ahead.
			determineServerLimits(serverId).ifPresent(serverLimits -> {
				for (UploadTarget uploadTarget : uploadTargetsWithServerId) {
					serverLimitsByTarget.put(uploadTarget, serverLimits);
				}
			});

		}

		return session.withServerLimits(serverLimitsByTarget.build());
	}

	private Optional<PreCommitServerLimits> determineServerLimits(String serverId) {
		NamedServerDetails server = serverManager.getServer(serverId);
		if (server == null) {
			LOGGER.warn("Unknown server ID: {}.", serverId);
			return Optional.empty();
		}

		try {
			PreCommitServerLimits serverLimits = connectorService.getPreCommitServerLimits(server);
			LOGGER.debug("Got server limits: {}", serverLimits);
			// A null answer from the server is treated like no limits.
			return Optional.ofNullable(serverLimits);
		} catch (ServiceCallException e) {
			// Failing to fetch limits is only logged and does not fail the task.
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	private static void closeCheckouts(Collection<ICheckout> checkouts) {
		for (ICheckout openCheckout : checkouts) {
			try {
				// A failed close is logged and the remaining checkouts are still closed.
				openCheckout.close();
			} catch (IOException e) {
				LOGGER.warn("Failed to close checkout {}", openCheckout, e);
			}
		}
	}

}
