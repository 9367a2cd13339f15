/*
 * Supplies, through the createUri override, the address at which a finding is shown in the web
 * browser. The address is built from the server details looked up by the finding's server id. When
 * that id is not registered, an error is shown and no address is returned.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUris;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/** Opens the given finding in the web browser. */
public class OpenFindingInBrowserTask extends OpenInBrowserTaskBase {

	private final Finding finding;

	private final IMelnevoServerManager serverManager;

	public OpenFindingInBrowserTask(IServiceRegistry serviceRegistry, Finding finding) {
		super(serviceRegistry, "Opening finding in browser");

		// A null finding fails here with a NullPointerException rather than later in createUri.
		this.finding = Objects.requireNonNull(finding);

		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
	}

	@Override
	protected Optional<URI> createUri() {
		String serverId = finding.getRemoteResource().getServerId();
		NamedServerDetails serverDetails = serverManager.getServer(serverId);
		// An empty Optional means there is no address to open for this finding.
		if (serverDetails == null) {
			notificationService.showServerIdNotFoundError(serverId);
			return Optional.empty();
		}

		return Optional.of(FindingUris.createUri(finding, serverDetails));
	}

}
