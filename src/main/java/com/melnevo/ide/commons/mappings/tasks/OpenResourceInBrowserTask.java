/*
 * Opens a local file or folder in the browser by first mapping it to a path on the server.
 * createUri maps the resource through MappingUtils and reads the target server and project from
 * the project's stored settings. It then finds the primary branch of the resource's checkout and
 * builds a folder or file reference from these values. MappingUris turns that reference into the
 * URI for the base task to open.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.MappingUris;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.util.MappingResult;
import com.melnevo.ide.commons.mappings.util.MappingUtils;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/** Opens the given {@link IPhysicalResource} in the system default browser. */
public class OpenResourceInBrowserTask extends OpenInBrowserTaskBase {

	private final IPhysicalResource resource;

	/**
	 * Kept because MappingUtils.mapResource takes the registry itself rather than a single
	 * service.
	 */
	private final IServiceRegistry serviceRegistry;
	private final IIDEProjectSettingsService settingsService;
	private final IMelnevoServerManager serverManager;
	private final ICheckoutFactory checkoutFactory;

	public OpenResourceInBrowserTask(IServiceRegistry serviceRegistry, IPhysicalResource resource) {
		super(serviceRegistry, "Opening resource in browser");
		this.resource = Objects.requireNonNull(resource);
		this.serviceRegistry = serviceRegistry;
		this.settingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
	}

	@Override
	protected Optional<URI> createUri() {
		MappingResult result = MappingUtils.mapResource(serviceRegistry, resource);
		// A failed mapping is reported together with its result so the user sees why, and no URI
		// is produced.
		if (!result.isSuccessful()) {
			notificationService.showFailedMappingMessage(INotificationService.ECause.DIRECT, resource, result);
			return Optional.empty();
		}

		// Only reached after a successful mapping; both the project and the mapped resource are
		// read with get() directly.
		IIDEProject project = resource.getIDEProject().get();
		IDEProjectSettings settings = settingsService.getSettings(project);
		String serverId = settings.getMelnevoServer();
		String projectId = settings.getMelnevoProject();
		MappedResource mappedResource = result.getMappedResource().get();
		// Without a known primary branch the name is null and is passed on as such to the
		// reference factories.
		String branchName = CheckoutUtils.getPrimaryBranch(checkoutFactory, resource).orElse(null);
		RemoteResourceReference remoteResource;
		// Folders and files get different reference kinds but share the same server, project,
		// branch and uniform path.
		if (resource.isFolder()) {
			remoteResource = RemoteResourceReference.forFolder(serverId, projectId, branchName,
					mappedResource.getUniformPath());
		} else {
			remoteResource = RemoteResourceReference.forFile(serverId, projectId, branchName,
					mappedResource.getUniformPath());
		}
		return Optional.of(MappingUris.createUri(remoteResource, serverManager.getServer(serverId)));
	}
}
