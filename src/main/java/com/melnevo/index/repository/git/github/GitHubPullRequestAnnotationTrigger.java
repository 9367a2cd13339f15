/*
 * Reports to GitHub, as a commit status, whether a pull request adds new findings; this is the
 * GitHub-specific part of the base annotation trigger. createCommitStatus opens the installation,
 * server option and access token indexes from the global partition and builds an
 * installation-authenticated client. It then builds the status and posts it under a context name
 * taken from the connector options. GitHub and repository failures are logged instead of thrown,
 * so a failed vote does not stop the caller, but storage failures propagate.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.CommitStatus;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CommitService;

/** Handles sending statuses to GitHub. */
public class GitHubPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

    @Override
    protected void createCommitStatus(int addedFindingsCountForVoting,
                                      CommitDescriptor analysisCommit,
                                      CommitDescriptor targetCommit,
                                      MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
                                      RepositoryLogEntry repositoryLogEntry,
                                      ConnectorConfiguration connector) throws StorageException {

        // A fresh helper is built on every call, so the app configuration and installation lookup
        // are loaded anew for each status.
        SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
        GitHubClientHelper clientHelper = new GitHubClientHelper(getRepositoryName(connector),
            globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null));
        ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
        AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class, null);

        try {
            // RepositoryException::new makes helper failures, such as a missing installation or a
            // name without a slash, land in the catch below.
            GitHubClient client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex,
                RepositoryException::new);
            CommitStatus status =
                buildCommitStatus(addedFindingsCountForVoting, analysisCommit, targetCommit, connector,
                    serverOptionIndex);
            // The status is attached to the log entry's revision, not to analysisCommit. It is posted
            // directly, as the CommitService of the GitHub client library does not send the context.
            Map<String, Object> params = new HashMap<>();
            // The map keys are the field names of GitHub's commit status request.
            params.put("state", status.getState());
            params.put("description", status.getDescription());
            // target_url is sent only when a base URL is configured, because buildCommitStatus
            // leaves it null otherwise.
            if (status.getTargetUrl() != null) {
                params.put("target_url", status.getTargetUrl());
            }
            params.put("context", getContextIdentifier(connector));
            // The request path has the form /repos/{owner}/{name}/statuses/{revision}, built from
            // the configured owner/name string.
            client.post("/repos/" + RepositoryId.createFromId(clientHelper.repositoryName).generateId() + "/statuses/"
                + repositoryLogEntry.getRevision(), params, CommitStatus.class);
        } catch (IOException | RepositoryException | ServiceCallException e) {
            // Only IO, repository and service-call failures are caught here; a StorageException
            // from the index or option reads reaches the caller.
            getLogger().error("Voting failed: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the status posted by createCommitStatus; it only computes the value and sends
     * nothing.
     */
    private CommitStatus buildCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
                                           CommitDescriptor targetCommit, ConnectorConfiguration connector,
                                           ServerOptionIndex serverOptionIndex) throws StorageException {
        CommitStatus status = new CommitStatus();

        // Zero added findings gives success, and any other count gives error. A count of 1 reads
        // "...introduce 1 new finding", and 3 reads "...introduce 3 new findings".
        if (addedFindingsCountForVoting == 0) {
            status.setState("success");
            status.setDescription("No new findings introduced by this pull request");
        } else {
            status.setState("error");
            String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
            if (addedFindingsCountForVoting > 1) {
                description += "s";
            }
            status.setDescription(description);
        }

        String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
        // Without a configured base URL, no link is attached. Otherwise the link opens the delta
        // view between the analysis and target commits for this project alias.
        if (baseUrl != null) {
            status.setTargetUrl(
                LinkCreationUtils
                    .createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit, getProjectAlias(), true));
        }

        return status;
    }

    /** Returns the context of the commit status. */
    private static String getContextIdentifier(ConnectorConfiguration connector) {
        String contextIdentifier = connector.getOptionValue("Context identifier");
        // An unset or empty "Context identifier" option falls back to "melnevo".
        return StringUtils.defaultIfNullOrEmpty(contextIdentifier, "melnevo");
    }

    @Override
    protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
                                     MergeRequestIndex.MergeRequestInfo mergeRequestInfo, CommitDescriptor analysisCommit) {
        // TODO add inline findings
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        // Tells the base class which connector type this trigger serves.
        return ERepositoryConnector.GITHUB;
    }

}
