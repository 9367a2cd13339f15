/*
 * Resolves a local resource to its mapped Melnevo resource by running ordered checks against
 * services taken from the registry, returning the first failure met or a success. The checks run
 * from broadest to most specific: any servers at all, project membership, project settings, server
 * and project entries, a known server, and finally the per-resource mapping. One failure path also
 * broadcasts a server state, and the success path clears a cached mapping-failure notification for
 * the project root.
 */
package com.melnevo.ide.commons.mappings.util;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.util.Optional;

/**
 * Utility class for mapping arbitrary resources to Melnevo.
 */
public class MappingUtils {

    /**
     * Maps the given resource to Melnevo or returns an error.
     *
     * @param resource any local file or folder that might be mapped to
     *                 Melnevo.
     */
    public static MappingResult mapResource(IServiceRegistry serviceRegistry, IPhysicalResource resource) {
        IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        IIDEProjectSettingsService settingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
        IServerStateBroadcastService serverStateBroadcastService = serviceRegistry
                .getService(IServerStateBroadcastService.class);

        // An empty server list fails before the resource is examined, so NO_SERVERS_CONFIGURED
        // takes precedence over every other reason.
        if (serverManager.getServers().isEmpty()) {
            return MappingResult.failure(EMappingFailure.NO_SERVERS_CONFIGURED);
        }

        Optional<IIDEProject> optionalProject = resource.getIDEProject();
        if (!optionalProject.isPresent()) {
            return MappingResult.failure(EMappingFailure.RESOURCE_OUTSIDE_MAPPING_ROOT);
        }

        IIDEProject ideProject = optionalProject.get();
        IDEProjectSettings settings = settingsService.getSettings(ideProject);
        // Null settings and empty settings are treated alike as an unconfigured mapping root.
        if (settings == null || settings.isEmpty()) {
            return MappingResult.failure(EMappingFailure.MAPPING_ROOT_NOT_CONFIGURED);
        }

        String melnevoServer = settings.getMelnevoServer();
        if (melnevoServer == null) {
            return MappingResult.failure(EMappingFailure.NO_MELNEVO_SERVER);
        }

        // A missing project also marks the named server NOT_CONFIGURED through the broadcast
        // service, but only if the server manager still knows that server; the failure is returned
        // either way.
        if (settings.getMelnevoProject() == null) {
            // If we enter this branch, we have a valid server settings, but project settings are missing.
            NamedServerDetails serverDetails = serverManager.getServer(melnevoServer);
            if (serverDetails != null) {
                // Broadcast server state as NOT_CONFIGURED
                serverStateBroadcastService.updateServerState(serverDetails, EMelnevoServerState.NOT_CONFIGURED);
            }
            return MappingResult.failure(EMappingFailure.NO_MELNEVO_PROJECT);
        }

        String serverId = settings.getMelnevoServer();
        // The server named in the settings must still exist in the server manager; otherwise the
        // result is MELNEVO_SERVER_UNKNOWN.
        if (serverManager.getServer(serverId) == null) {
            return MappingResult.failure(EMappingFailure.MELNEVO_SERVER_UNKNOWN);
        }

        Optional<MappedResource> mappedResource = settingsService.getMappedResource(resource);
        if (!mappedResource.isPresent()) {
            return MappingResult.failure(EMappingFailure.NO_MAPPING_FOUND);
        }

        // Clearing happens only here, after every check has passed, keyed by the reference of the
        // project's root directory.
        serviceRegistry.getService(INotificationService.class)
                .clearCachedMappingFailureNotification(ideProject.getRootDirectory().toReference());

        return MappingResult.success(mappedResource.get());
    }
}
