/*
 * Sends a blacklist entry for one finding to the server that the finding came from. Once the
 * server answers with the success string, it removes that finding from the local cache, which in
 * turn notifies cache listeners. The constructor gathers the needed services from the registry and
 * rejects findings without a base branch. run() then looks up the server, builds the blacklist
 * record and makes the call. Unknown servers and service call failures are reported through the
 * notification service.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Background job that adds a {@link FindingBlacklistInfo blacklist} in Melnevo for a given {@link Finding}.
 */
public class BlacklistFindingTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTask.class);

	private final Finding finding;

	private final String rationale;

	private final EFindingBlacklistType type;

	private final INotificationService notificationService;

	private final IMelnevoConnectorService connectorService;

	private final IFindingsCacheService findingsCache;

	private final IMelnevoServerManager serverManager;

	public BlacklistFindingTask(IServiceRegistry serviceRegistry, Finding finding, String rationale,
			EFindingBlacklistType type) {
		super(finding, "Blacklisting finding");
		// Checked up front because run() reads the base branch with get() and has no fallback for
		// an empty value.
		if (!finding.getBaseBranch().isPresent()) {
			throw new IllegalArgumentException("Findings need a base branch to be blacklisted!");
		}
		this.finding = finding;
		this.rationale = rationale;
		this.type = type;

		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.findingsCache = serviceRegistry.getService(IFindingsCacheService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, finding, rationale, type);

		try {
			RemoteResourceReference remoteResource = finding.getRemoteResource();
			String serverName = remoteResource.getServerId();
			// The server is looked up by the id stored in the finding's remote reference; if it is
			// missing, the task stops before any call is made.
			NamedServerDetails serverDetails = serverManager.getServer(serverName);
			if (serverDetails == null) {
				notificationService.warn("Server " + serverName + " not found in registry");
				LOGGER.debug("Server is unknown: {}", serverName);
				return;
			}

			String findingId = finding.getId();
			String baseBranch = finding.getBaseBranch().get();

			// The record is stamped with the current time in milliseconds and the username from
			// the server details.
			FindingBlacklistInfo blacklistInfo = new FindingBlacklistInfo(findingId, System.currentTimeMillis(),
					serverDetails.getUsername(), rationale, type);
			LOGGER.debug("Attempting to blacklist: {}", serverName, blacklistInfo);

			String result = connectorService.addFindingBlacklistInfo(serverDetails,
					remoteResource.getMelnevoProject(), baseBranch, blacklistInfo);

			// Any other result leaves the cache unchanged and shows nothing to the user.
			if (result.equals("success")) {
				LOGGER.debug("Blacklisting successful");
				// Removal uses the base branch and the local resource as the cache key, so the
				// finding only disappears if it was cached under that branch.
				findingsCache.removeFinding(baseBranch, finding.getLocalResource(), finding);
			}
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// Only ServiceCallException is handled here; the user sees its localized message.
			notificationService.reportUserFriendlyError(e.getLocalizedMessage());
		} finally {
			LOGGER.traceExit();
		}
	}
}
