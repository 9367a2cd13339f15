/*
 * Loads the findings for one resource from the configured server and stores them in the findings
 * cache, whose updateFindings call pushes them to listeners. run() first tries the cache for
 * non-forced file requests, then validates the project settings, the resource mapping, the server
 * connection and the branch. Only after that does it fetch the tracked findings and convert them
 * to local Finding objects. The validation steps fill the mutable fields settings, serverDetails,
 * baseBranch and branchName, which the later steps read, so they must run before loading. Abort
 * paths report through the error callback, with the exception only when the fetch itself fails.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.util.MappingResult;
import com.melnevo.ide.commons.mappings.util.MappingUtils;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskErrorCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Fetches a list of findings for the given resources from Melnevo. */
public class FetchFindingsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(FetchFindingsTask.class);

	protected final IPhysicalResource resource;
	/**
	 * When true, the cache lookup in run() is skipped and the server is always asked.
	 */
	private final boolean forceFetch;

	/**
	 * Selects the pre-commit branch instead of the validated base branch as the branch the
	 * findings are fetched and cached under.
	 */
	private final boolean usePreCommitBranch;

	private final IServiceRegistry serviceRegistry;

	private final INotificationService notificationService;
	private final IMelnevoServerManager serverManager;
	private final IMelnevoConnectorService connectorService;
	private final IServerStateBroadcastService broadcastService;
	private final ICheckoutFactory checkoutFactory;

	private final IIDEProjectSettingsService settingsManager;

	private final IFindingsCacheService findingsCacheService;

	/**
	 * Set by performValidationAndMapResource and read by the connection and branch checks.
	 */
	private IDEProjectSettings settings;

	private NamedServerDetails serverDetails;

	private String branchName;

	private String baseBranch;

	/**
	 * Receives null for validation or cancel aborts and the exception for a failed fetch.
	 */
	private final ITaskErrorCallback findingsErrorTaskCallback;

	private final INotificationService.ECause causeForFetchingFindings;

	public FetchFindingsTask(IServiceRegistry serviceRegistry, IPhysicalResource resource, boolean forceFetch,
			INotificationService.ECause causeForFetchingFindings, boolean usePreCommitBranch) {
		// Uses a callback that ignores errors.
		this(serviceRegistry, resource, forceFetch, causeForFetchingFindings, usePreCommitBranch, e -> {
		});
	}

	public FetchFindingsTask(IServiceRegistry serviceRegistry, IPhysicalResource resource, boolean forceFetch,
			INotificationService.ECause causeForFetchingFindings, boolean usePreCommitBranch,
			ITaskErrorCallback findingsErrorTaskCallback) {
		super(resource.getPath(), "Loading findings");
		this.resource = resource;
		this.forceFetch = forceFetch;
		this.usePreCommitBranch = usePreCommitBranch;
		this.causeForFetchingFindings = causeForFetchingFindings;
		this.findingsErrorTaskCallback = findingsErrorTaskCallback;

		this.serviceRegistry = serviceRegistry;
		notificationService = serviceRegistry.getService(INotificationService.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		broadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		settingsManager = serviceRegistry.getService(IIDEProjectSettingsService.class);
		findingsCacheService = serviceRegistry.getService(IFindingsCacheService.class);
	}

	@Override
	protected void run() {
		notificationService
				.info(getClass().getName() + " started for " + resource.getName() + ", forced=" + forceFetch);
		// Folders always go to the server; for a file, a cached list is put back into the cache so
		// that listeners get it just as they would fresh data.
		if (!forceFetch && !resource.isFolder()) {
			List<Finding> findings = findingsCacheService.getFindings(branchName, resource.toReference());
			if (findings != null) {
				notificationService.info(
						getClass().getName() + "(" + resource.getName() + "): Using cached findings: " + findings.size());
				findingsCacheService.updateFindings(branchName, resource.toReference(), findings);
				return;
			}
		}

		MappingResult result = performValidationAndMapResource();
		if (result == null) {
			return;
		}

		try {
			// The mapped resource is read directly because performValidationAndMapResource only
			// returns a result whose isSuccessful() check passed.
			loadFindingsFromServer(result.getMappedResource().get());
		} catch (ServiceCallException e) {
			findingsErrorTaskCallback.error(e);

			notificationService.showConnectionError(e.getMessage());
			notificationService.error(e.getMessage(), e);
		}
	}

	/** Returns the mapping result or null if an error occurred during validation. */
	private MappingResult performValidationAndMapResource() {
		// A project with the integration disabled returns null without calling the error callback,
		// unlike the other abort paths.
		settings = settingsManager.getSettings(resource.getIDEProject().get());
		if (!settings.isMelnevoEnabled()) {
			return null;
		}
		MappingResult result = MappingUtils.mapResource(serviceRegistry, resource);
		if (!result.isSuccessful()) {
			notificationService.showFailedMappingMessage(causeForFetchingFindings, resource, result);
			findingsErrorTaskCallback.error(null);
			return null;
		}

		// The order matters: validateAndUpdateConnectionState sets serverDetails, which
		// validateBranchName needs, and the cancel check comes last so no validation is skipped
		// before it.
		if (!validateAndUpdateConnectionState() || !validateBranchName() || isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return null;
		}
		return result;
	}

	private void loadFindingsFromServer(MappedResource mappedResource) throws ServiceCallException {
		// Cancellation is checked before and after the network call; a cancel during the fetch
		// discards the results without touching the cache.
		if (isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		notificationService.info(getClass().getName() + "(" + resource.getPath() + "): "
				+ "Fetching findings from server: " + mappedResource);

		List<TrackedFinding> findingDtos = connectorService.getFindings(serverDetails, mappedResource, branchName, true);
		if (isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return;
		}
		notificationService.info(
				getClass().getName() + "(" + resource.getPath() + "): " + "Got " + findingDtos.size() + " findings.");

		// Findings whose uniform path has no local resource, or that cannot be extracted, are
		// dropped, so 10 received DTOs with 2 unresolved paths leave 8 cached findings.
		List<Finding> findings = findingDtos.stream()
				.map(f -> extractFindingData(resource.getIDEProject().get(), mappedResource, baseBranch, f))
				.filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

		// Cached under branchName, which is the pre-commit branch when usePreCommitBranch is set,
		// while each Finding carries baseBranch.
		findingsCacheService.updateFindings(branchName, resource.toReference(), findings);
	}

	private Optional<Finding> extractFindingData(IIDEProject ideProject, MappedResource mappedResource,
			String baseBranch, TrackedFinding findingDto) {
		String uniformPath = findingDto.getLocation().getUniformPath();
		Optional<ResourceReference> localResource = IIDEProjectSettingsService.resolveUniformPath(ideProject,
				uniformPath, settingsManager.getSettings(ideProject));
		if (!localResource.isPresent()) {
			return Optional.empty();
		}

		String serverId = serverDetails.getSymbolicName();
		String projectName = mappedResource.getProjectName();
		// The remote reference points at branchName and the converted uniform path on the symbolic
		// server name.
		RemoteResourceReference remoteResource = RemoteResourceReference.forFile(serverId, projectName, branchName,
				UniformPathCompatibilityUtil.convert(uniformPath));
		Optional<Finding> finding = FindingUtils.extractFinding(findingDto, baseBranch, localResource.get(),
				remoteResource);
		if (!finding.isPresent()) {
			LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
		}
		return finding;
	}

	/**
	 * The state is computed fresh and compared with the last broadcast state. It is broadcast only
	 * when it changed, and a warning is shown only when it changed to something other than
	 * REACHABLE, so a server that stays down is not reported again on every fetch. Only REACHABLE
	 * returns true.
	 */
	private boolean validateAndUpdateConnectionState() {
		// Check what the current server state is
		serverDetails = serverManager.getServer(settings.getMelnevoServer());
		EMelnevoServerState state = MelnevoConnectorUtils.getServerState(serviceRegistry, serverDetails,
				settings.isMelnevoEnabled(), false);
		EMelnevoServerState oldState = broadcastService.getServerState(serverDetails);

		if (state != oldState) {
			broadcastService.updateServerState(serverDetails, state);
			if (state != EMelnevoServerState.REACHABLE) {
				reportChangeOfState(state);
			}
		}

		if (state == EMelnevoServerState.REACHABLE) {
			return true;
		}

		notificationService.info("Melnevo not reachable. Current plugin state: " + state.name());

		return false;
	}

	private void reportChangeOfState(EMelnevoServerState state) {
		// Every message starts with the UNREACHABLE description; NOT_AUTHENTICATED adds a
		// credentials note, the version and configuration states append their own description, and
		// any other state shows a connection error naming the configured server.
		String message = EMelnevoServerState.UNREACHABLE.getDescription();
		switch (state) {
		case NOT_AUTHENTICATED:
			notificationService.reportUserFriendlyWarning(message + " Incorrect credentials. " + state.getDescription());
			return;
		case API_VERSION_MISMATCH:
		case NOT_CONFIGURED:
			notificationService.reportUserFriendlyWarning(message + state.getDescription());
			return;
		default:
			notificationService.showConnectionError(message + " Server -> " + settings.getMelnevoServer());
			return;
		}
	}

	/**
	 * The primary branch from the checkout may be null when none is found; the server then returns
	 * the base branch to use. A ServiceCallException makes this return false, which makes the
	 * caller invoke the error callback.
	 */
	private boolean validateBranchName() {
		try {
			String primaryBranch = CheckoutUtils.getPrimaryBranch(checkoutFactory, resource).orElse(null);
			baseBranch = connectorService.getValidatedBranch(serverDetails, settings.getMelnevoProject(),
					primaryBranch);
			if (usePreCommitBranch) {
				branchName = PreCommitUtils.getPreCommitBranch(serverDetails);
			} else {
				branchName = baseBranch;
			}
			return true;
		} catch (ServiceCallException e) {
			notificationService.showConnectionError(e.getMessage());
			notificationService.error("Could not validate VCS branch name", e);
			return false;
		}
	}

}
