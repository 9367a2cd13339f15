/*
 * Implements the connector interface by forwarding each request to one IdeServiceClient and
 * reporting the outcome to the server-state broadcast service. Every remote query runs through
 * callAndBroadcastServerState, which marks the server REACHABLE on success, or derives a state
 * from the HTTP status of a ServiceCallException, broadcasts it and rethrows.
 * validateAndUpdateNewServerConfiguration instead delegates to MelnevoConnectorUtils and
 * broadcasts whatever state that returns. Some results are normalized for callers: a null project
 * list becomes an empty array and a null pre-commit result becomes an empty Optional.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides access to Melnevo services.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

    /**
     * Keeps track of the server state.
     */
    private final IServerStateBroadcastService stateBroadcast;

    /**
     * Passed to MelnevoConnectorUtils during validation, where it reports service errors and API
     * version mismatches to the user.
     */
    private final INotificationService notificationService;

    /**
     * The service client implementation.
     */
    private final IdeServiceClient serviceClient;

    /**
     * Creates a new instance of the service.
     */
    public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
            INotificationService notificationService) {
        // One client instance is shared by all calls of this service; the server to contact is
        // supplied on each call rather than held by the client.
        this.serviceClient = new IdeServiceClient();
        this.stateBroadcast = stateBroadcast;
        this.notificationService = notificationService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TrackedFinding> getFindings(NamedServerDetails server, MappedResource mappedResource,
            String repositoryBranch, boolean recursive) throws ServiceCallException {
        // The descriptor pairs the branch with the largest possible timestamp, Long.MAX_VALUE, and
        // the same descriptor is used by both the recursive and the single-resource query.
        CommitDescriptor latestCommitOnBranch = new CommitDescriptor(repositoryBranch, Long.MAX_VALUE);
        if (recursive) {
            // The resource's uniform path and project name are sent, and only the findings list is
            // kept from the response.
            return this.callAndBroadcastServerState(server,
                    serverDetails -> this.serviceClient.getFindingsRecursive(mappedResource.getUniformPath().toString(),
                            mappedResource.getProjectName(), null, false, serverDetails, latestCommitOnBranch)
                            .getFindings());
        }
        // Same path and project arguments as the recursive branch, but the client method expects
        // them in a different parameter order.
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.getFindings(mappedResource.getUniformPath().toString(), mappedResource.getProjectName(),
                        null, latestCommitOnBranch, false, serverDetails).getFindings());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProjectMapping[] getProjectMappings(NamedServerDetails server, String melnevoProject, String branch,
            List<String> paths) throws ServiceCallException {
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.calculateProjectMappings(serverDetails, paths, melnevoProject, branch));
    }

    /**
     * Replaces the interface default, which returned an empty set without contacting the server.
     */
    @Override
    public Set<ELanguage> getLanguagesForProject(NamedServerDetails server, String project)
            throws ServiceCallException {
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.getLanguagesForProject(project,
                        serverDetails));
    }

    @Override
    public Set<String> getFileExtensionsForProject(NamedServerDetails server, String project)
            throws ServiceCallException {
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.getFileExtensionsForProject(project,
                        serverDetails));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String addFindingBlacklistInfo(NamedServerDetails server, String project, String branch,
            FindingBlacklistInfo blacklistInfo)
            throws ServiceCallException {
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.addFindingBlacklistInfo(project, blacklistInfo, branch,
                        serverDetails));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getProjectList(NamedServerDetails server) throws ServiceCallException {
        // The method reference fits IIdeServiceClientCallable because the client method takes the
        // server details as its only argument.
        String[] response = this.callAndBroadcastServerState(server,
                this.serviceClient::getProjectList);

        // A null response becomes an empty array so callers need no null check; the server was
        // still broadcast as REACHABLE.
        return (response != null) ? response : new String[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BranchesInfo getBranches(NamedServerDetails server, String project) throws ServiceCallException {
        return this
                .callAndBroadcastServerState(server,
                        serverDetails -> this.serviceClient.getBranches(project, serverDetails));
    }

    /**
     * Declares no ServiceCallException: failures are folded into the returned state by
     * MelnevoConnectorUtils instead of being thrown.
     */
    @Override
    public EMelnevoServerState validateAndUpdateNewServerConfiguration(NamedServerDetails server) {
        EMelnevoServerState state = MelnevoConnectorUtils.validateNewServerConfiguration(server,
                this.notificationService);
        // Broadcast for every outcome, including API_VERSION_MISMATCH, so listeners see the result
        // of the latest validation.
        this.stateBroadcast.updateServerState(server, state);
        return state;
    }

    @Override
    public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, String project, String revision)
            throws ServiceCallException {
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.getCommitsForRevision(project, serverDetails, revision));
    }

    @Override
    public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException {
        return this.callAndBroadcastServerState(server, this.serviceClient::getPreCommitServerLimits);
    }

    @Override
    public String uploadPreCommitData(NamedServerDetails server, String project, CommitDescriptor baseCommit,
                                      Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths)
            throws ServiceCallException {
        // The updated contents and deleted paths are wrapped once, before the call, into the
        // single payload the lambda captures.
        PreCommitUploadData data = new PreCommitUploadData(updatedUniformPaths, removedUniformPaths);
        return this.callAndBroadcastServerState(server,
                serverDetails -> this.serviceClient.uploadPreCommitData(serverDetails, project, baseCommit, data));
    }

    @Override
    public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String project)
            throws ServiceCallException {
        FindingDelta result = this.callAndBroadcastServerState(server,
                pServerDetails -> serviceClient.getPreCommitResult(pServerDetails, project));
        // A null result from the client becomes Optional.empty(); the state was still broadcast as
        // REACHABLE.
        return Optional.ofNullable(result);
    }

    /**
     * Executes the callable with the given parameter and broadcasts the resulting server state, both on success and
     * on failure.
     */
    private <T> T callAndBroadcastServerState(NamedServerDetails server, IIdeServiceClientCallable<T> serviceCall)
            throws ServiceCallException {
        try {
            // The NamedServerDetails is handed to the callable, which receives it as
            // ServerDetails.
            T value = serviceCall.call(server);
            // Reached only when the call returned without an exception, including when it returned
            // null.
            this.stateBroadcast.updateServerState(server, EMelnevoServerState.REACHABLE);
            return value;
        } catch (ServiceCallException e) {
            // Maps the status code: 401 or 403 give NOT_AUTHENTICATED, 500 gives NOT_CONFIGURED,
            // and others such as 404 or 0 give UNREACHABLE. A status from 1 to 399 fails the
            // precondition with IllegalArgumentException, which then propagates instead of e and
            // skips the broadcast.
            EMelnevoServerState state = MelnevoConnectorUtils.deduceServerStateFromException(e);
            this.stateBroadcast.updateServerState(server, state);
            // Rethrown so callers still see the failure after the state update.
            throw e;
        }
    }

    /**
     * Declared here because the call must be able to throw the checked ServiceCallException, which
     * the java.util.function interfaces do not allow.
     */
    @FunctionalInterface
    private interface IIdeServiceClientCallable<T> {
        T call(ServerDetails arg) throws ServiceCallException;
    }
}
