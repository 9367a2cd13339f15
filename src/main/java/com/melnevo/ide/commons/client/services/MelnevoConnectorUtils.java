package com.melnevo.ide.commons.client.services;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.net.HttpURLConnection;

import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;

/**
 * Stateless helpers that probe a server and translate HTTP failures into server states shared by
 * all connector calls.
 */
public class MelnevoConnectorUtils {

    /** Representation of the plugin API version. */
    private static final ServiceApiInfo PLUGIN_API_VERSION = new ServiceApiInfo(
            EServiceApiVersion.VERSION_8.getVersionNumber(),
            EServiceApiVersion.VERSION_1.getVersionNumber(),
            "");

    /** Evaluate server state. */
    public static EMelnevoServerState getServerState(IServiceRegistry registry, NamedServerDetails serverDetails,
                                                       boolean pluginEnabledForProject, boolean forceServerDetailsTest) {

        // A disabled project short-circuits before any network call, so no server is contacted for
        // it.
        if (!pluginEnabledForProject) {
            return EMelnevoServerState.DISABLED_FOR_PROJECT;
        } else if (!forceServerDetailsTest) {
            // Only a cached REACHABLE state is trusted; any other cached state, or none, triggers
            // a fresh check below.
            EMelnevoServerState serverState =
                    registry.getService(IServerStateBroadcastService.class).getServerState(serverDetails);
            // The null check is redundant with the equality test but keeps the intent explicit.
            if (serverState != null && serverState == EMelnevoServerState.REACHABLE) {
                return serverState;
            }
        }
        // Reached when forced, or when the cached state is missing or not REACHABLE, so a
        // previously failing server is retried.
        return validateNewServerConfiguration(serverDetails, registry.getService(INotificationService.class));
    }

    /**
     * Checks whether the given Melnevo server is reachable and compatible with the plugin. The API version
     * compatibility is only checked if the server is reachable.
     *
     * @param serverDetails       the server details by which the Melnevo server is contacted
     * @param notificationService {@link INotificationService}
     * @return the determined server state token.
     */
    public static EMelnevoServerState validateNewServerConfiguration(NamedServerDetails serverDetails, INotificationService notificationService) {
        // The connectivity probe runs first so that an unreachable server is reported without
        // attempting the version query.
        EMelnevoServerState serverState = getStateIfPreviouslyUnreachable(serverDetails);
        if (serverState != EMelnevoServerState.REACHABLE) {
            return serverState;
        }

        try {
            // The version query may itself fail even after a successful ping; that failure is
            // handled in the catch below.
            if (!pluginMatchesServerApiVersion(serverDetails, notificationService)) {
                return EMelnevoServerState.API_VERSION_MISMATCH;
            }
            return EMelnevoServerState.REACHABLE;
        } catch (ServiceCallException e) {
            // The user is notified of the failure before the state is derived, so every exception
            // here produces a visible error.
            notificationService.error(e);
            return deduceServerStateFromException(e);
        }
    }

    /**
     * Deduces the server state between unreachable, not authenticated and not configured, based on the HTTP error code.
     */
    public static EMelnevoServerState deduceServerStateFromException(ServiceCallException e) {
        // A status of 0 denotes a failure without an HTTP response, for example a connection
        // error.
        int statusCode = e.getStatusCode();
        // Throws IllegalArgumentException for 1xx-3xx codes, so callers must only pass exceptions
        // from failed requests.
        Preconditions.checkArgument(statusCode >= 400 || statusCode == 0, "Non-error code:  %d", statusCode);
        switch (statusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return EMelnevoServerState.NOT_AUTHENTICATED;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // A 500 is treated as a configuration problem on the server rather than as an
                // outage.
                return EMelnevoServerState.NOT_CONFIGURED;
            // other error codes, e.g. 404, or errors without status code
            default:
                return EMelnevoServerState.UNREACHABLE;
        }
    }

    /**
     * Test if the server and plugin are compatible by the API versioning scheme. If that is not the case, an adequate
     * error is presented to the user via the notification service, also informing about the affected versions.
     *
     * @return True if the server and plugin are compatible, false otherwise.
     */
    private static boolean pluginMatchesServerApiVersion(NamedServerDetails serverDetails, INotificationService notificationService) throws ServiceCallException {
        // Uses a fresh client on every check; the server's API info is not cached.
        ServiceApiInfo melnevoApiInfo = new IdeServiceClient().getLegacyServiceAPIInfo(serverDetails);
        String pluginVersionInfo = "Plugin API version (" + PLUGIN_API_VERSION.getApiVersion() + ")";
        String melnevoVersionInfo = "Melnevo server [" + serverDetails.getSymbolicName() + "] version (" + melnevoApiInfo.getMinSupportedApiVersion() + ")";

        // Example: the server requires at least API 9 while the plugin offers 8, so the plugin is
        // too old.
        if (melnevoApiInfo.getMinSupportedApiVersion() > PLUGIN_API_VERSION.getApiVersion()) {
            // The plugin version is too low for the melnevo server
            notificationService.showConnectionError(
                    pluginVersionInfo + "\n" +
                            "is too old for " + melnevoVersionInfo + ". Please, update your plugin.");
            // Both mismatch branches notify the user before returning false, so the caller need
            // not notify again.
            return false;
        } else if (melnevoApiInfo.getApiVersion() < PLUGIN_API_VERSION.getMinSupportedApiVersion()) {
            // The melnevo server version is too low for the plugin
            notificationService.showConnectionError(
                    melnevoVersionInfo + " is too old for " + pluginVersionInfo + ".\n" +
                            "Please ask your Administrator " + melnevoApiInfo.getAdminContextUrl() + " to update your Melnevo server.");
            return false;
        }
        return true;
    }

    /**
     * Does the previously unreachable server reply to a ping call?
     */
    private static EMelnevoServerState getStateIfPreviouslyUnreachable(NamedServerDetails serverDetails) {
        try {
            // A false result without an exception is reported as UNREACHABLE rather than being
            // derived from a status code.
            if (IdeServiceClient.canConnect(serverDetails)) {
                return EMelnevoServerState.REACHABLE;
            }
        } catch (ServiceCallException e) {
            return deduceServerStateFromException(e);
        }
        return EMelnevoServerState.UNREACHABLE;
    }
}
