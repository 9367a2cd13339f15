package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides access to Melnevo services.
 */
public interface IMelnevoConnectorService extends IPluginService {

    /**
     * Get the findings of the given resource on the given branch. If {@code recursive} is set, findings of resources
     * below the given resource, e.g. the files within a directory, are included as well.
     */
    List<TrackedFinding> getFindings(NamedServerDetails server, MappedResource resource,
            String repositoryBranch, boolean recursive) throws ServiceCallException;

    /**
     * Returns the set of Melnevo projects with which the path could be linked.
     */
    public ProjectMapping[] getProjectMappings(NamedServerDetails server, String melnevoProject, String branch,
            List<String> paths) throws ServiceCallException;

    /**
     * Returns the set of {@link ELanguage}s that are analysed for the given project. Optional operation; by default an
     * empty set is returned.
     */
    default Set<ELanguage> getLanguagesForProject(NamedServerDetails server, String project)
            throws ServiceCallException {
        // The returned set is a fresh mutable HashSet, so callers may add to it without affecting
        // later calls.
        return CollectionUtils.asHashSet();
    }

    /**
     * Returns the file extensions which are used for the analysis of the given project.
     */
    default Set<String> getFileExtensionsForProject(NamedServerDetails server, String project)
            throws ServiceCallException {
        // Same contract as the languages default: an empty mutable set means no extensions are
        // known, not that the project has none.
        return CollectionUtils.asHashSet();
    }

    /**
     * Adds a new blacklist entry via the blacklist service.
     */
    public String addFindingBlacklistInfo(NamedServerDetails server, String project, String branch,
            FindingBlacklistInfo blacklistInfo) throws ServiceCallException;

    /**
     * Returns a list of all available Melnevo project names.
     */
    public String[] getProjectList(NamedServerDetails server) throws ServiceCallException;

    /**
     * Returns a DTO of the branches of the given project.
     */
    public BranchesInfo getBranches(NamedServerDetails server, String project) throws ServiceCallException;

    /**
     * Returns a valid branch name for the given one; this is either the supplied branch if it exists, or the project's default
     * branch, if the supplied one is invalid.
     */
    default public String getValidatedBranch(NamedServerDetails server, String project, @Nullable String branch)
            throws ServiceCallException {
        // Any ServiceCallException from getBranches propagates unchanged; only a null result is
        // mapped to a null branch name.
        BranchesInfo branches = getBranches(server, project);
        if (branches == null) {
            // Null here means branch information could not be obtained; callers must handle a null
            // branch name.
            return null;
        }
        // Copied into a HashSet so the membership check below is a hash lookup regardless of the
        // list's size.
        Set<String> branchNames = new HashSet<>(branches.getAllBranchNames());
        // A null branch is never contained in the names, so it falls through to the default
        // branch.
        if (branchNames.contains(branch)) {
            return branch;
        } else {
            // The default branch name is returned without further checks and may itself be null if
            // the server reports none.
            return branches.getDefaultBranchName();
        }
    }

    /**
     * Validate new melnevo server properties and returns the state broadcasted to the user. Optional operation.
     */
    public default EMelnevoServerState validateAndUpdateNewServerConfiguration(NamedServerDetails server) {
        // By default the server is reported as unreachable
        return EMelnevoServerState.UNREACHABLE;
    }

    /**
     * Resolve the given revision to the corresponding commit descriptors.
     */
    public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, String project, String revision) throws ServiceCallException;

    /** @see IdeServiceClient#getPreCommitServerLimits(ServerDetails) */
    public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException;

    /** @see IdeServiceClient#uploadPreCommitData */
    public String uploadPreCommitData(NamedServerDetails server, String projectName, CommitDescriptor baseCommit,
            Map<UniformPath, String> updatedContent, Set<UniformPath> deletedPaths) throws ServiceCallException;

    /**
     * Fetches the result for the previously uploaded pre-commit data from the server.
     */
    public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String projectName) throws ServiceCallException;
}
