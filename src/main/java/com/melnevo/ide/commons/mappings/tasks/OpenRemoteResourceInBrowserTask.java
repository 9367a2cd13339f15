/*
 * Builds the browser URI for a resource that already names its server, project and path, for the
 * shared open-in-browser task. createUri looks up the server by the reference's server id. When
 * the server is found, MappingUris forms the URI from the reference and the server details.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * Opens the given {@link RemoteResourceReference} in the system default browser.
 */
public class OpenRemoteResourceInBrowserTask extends OpenInBrowserTaskBase {

	private final RemoteResourceReference remoteResource;

	private final IMelnevoServerManager serverManager;

	public OpenRemoteResourceInBrowserTask(IServiceRegistry serviceRegistry, RemoteResourceReference remoteResource) {
		super(serviceRegistry, "Opening resource in browser");
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
	}

	@Override
	protected Optional<URI> createUri() {
		String serverId = remoteResource.getServerId();
		// An unknown server id shows an error and returns empty, so no browser is opened.
		NamedServerDetails serverDetails = serverManager.getServer(serverId);
		if (serverDetails == null) {
			notificationService.showServerIdNotFoundError(serverId);
			return Optional.empty();
		}

		return Optional.of(MappingUris.createUri(remoteResource, serverDetails));
	}
}
