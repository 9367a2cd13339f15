/*
 * Marks a running analysis on GitHub pull requests with check runs. When a commit arrives, it
 * first closes stored check runs for older commits on the same branch. Then, if the in-progress
 * notification toggle is on, it posts an in-progress findings run, plus test gap and test coverage
 * runs when the connector configuration enables them. Each created run ID is stored per commit and
 * type in the project check-run index, which prevents duplicate posts and lets later commits close
 * them. The GitHub client is built lazily once and shared by all calls.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunEntry;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Posts a "Pending" check run with the commit status message. */
public class GitHubPendingCheckRunReporter extends AnalysisInProgressReporter {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ANALYSIS_IN_PROGRESS_MESSAGE = "Melnevo analysis is in progress.";
    /**
     * Memoized so that one pull request client is created at most once per reporter and reused for
     * both posting and closing runs.
     */
    private final SupplierWithException<GitHubPullRequestClient, ServiceCallException> client;

    public GitHubPendingCheckRunReporter(IndexLayer globalLayer, PlatformRepositoryIdentifier repositoryIdentifier)
            throws StorageException, ProjectConfigurationException {
        super(repositoryIdentifier, globalLayer, GitHubRepositoryConnectorDescriptor.class, LOGGER);
        // Nothing is built in the constructor, so the descriptor and global storage are read only
        // on first client use.
        this.client = SupplierWithException.memoize(() -> {
            try {
                return new GitHubAppBasedRepositoryAccessHelper<StorageException>(
                                getGitHubConnectorDescriptor().getGitHubServerUrl().url(),
                                repositoryIdentifier.asRepositoryName(), getGlobalStorage(), StorageException::new,
                                LOGGER)
                        .createGitHubPullRequestClient();
            } catch (StorageException e) {
                // The memoized supplier may throw only ServiceCallException, so storage failures
                // during client setup are wrapped.
                throw new ServiceCallException(e);
            }
        });
    }

    @Override
    protected void postAnalysisInProgressReport(String headSourceBranchSHA, CommitDescriptor commit,
                                                MergeRequestIdentifier mergeRequestIdentifier)
            throws StorageException, ServiceCallException {
        GitHubCheckRunIndex checkRunIndex = getProjectStorage().openProjectIndex(GitHubCheckRunIndex.class, null);

        // This runs before the toggle check, so outdated runs are closed even when in-progress
        // notifications are turned off.
        closeOutdatedCheckRuns(checkRunIndex, commit);

        if (!EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
            return;
        }

        LOGGER.debug("Posting \"In Progress\" findings check run for commit '{}'", commit);
        // A findings run is posted whenever the toggle is on. Test gap and coverage runs depend on
        // the connector configuration.
        postInProgressCheckRun(ECheckRunType.FINDINGS, headSourceBranchSHA, mergeRequestIdentifier, commit, checkRunIndex);

        if (CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(getConnectorConfiguration())) {
            LOGGER.debug("Posting \"In Progress\" test gap check run for commit '{}'", commit);
            postInProgressCheckRun(ECheckRunType.TEST_GAPS, headSourceBranchSHA, mergeRequestIdentifier, commit, checkRunIndex);
        }

        if (CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(getConnectorConfiguration())) {
            LOGGER.debug("Posting \"In Progress\" test coverage check run for commit '{}'", commit);
            postInProgressCheckRun(ECheckRunType.TEST_COVERAGE, headSourceBranchSHA, mergeRequestIdentifier, commit, checkRunIndex);
        }
    }

    private void postInProgressCheckRun(ECheckRunType type, String headSourceBranchSHA, MergeRequestIdentifier mergeRequestIdentifier, CommitDescriptor commit, GitHubCheckRunIndex gitHubCheckRunIndex) throws StorageException, ServiceCallException {
        // At most one run per commit and type is kept. A repeated webhook for the same commit
        // posts nothing new.
        Optional<Long> existingId = gitHubCheckRunIndex.readId(commit, type);
        if (existingId.isPresent()) {
            return;
        }

        CheckRun checkRun = createCheckRunInProgress(type, headSourceBranchSHA, mergeRequestIdentifier);
        // The ID is stored only after GitHub accepts the run. If the post fails, the index is
        // unchanged and the next call tries again.
        Long checkRunId = postCheckRun(checkRun, mergeRequestIdentifier);
        gitHubCheckRunIndex.storeId(commit, type, checkRunId);
    }

    @Override
    protected ExternalCredentials getExternalCredentials() throws StorageException, ServiceCallException, ConnectorValidationException {
        GitHubRepositoryConnectorDescriptor connectorDescriptor = getGitHubConnectorDescriptor();
        // The error factory ignores the helper's message, so every token failure shows the same
        // fixed text.
        GitHubAppBasedRepositoryAccessHelper<StorageException> repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(connectorDescriptor.getGitHubServerUrl().url(), connectorDescriptor.getRepositoryName(), getGlobalStorage(), message -> new StorageException("Failed to get installation token."), LOGGER);
        return new ExternalCredentials("GitHub Credentials", connectorDescriptor.getRepositoryUri().toString(), "x-access-token", repositoryAccessHelper.getInstallationAccessToken());
    }

    private CheckRun createCheckRunInProgress(ECheckRunType type, String headSourceBranchSHA, MergeRequestIdentifier mergeRequestIdentifier)
            throws StorageException {
        GitHubRepositoryConnectorDescriptor connectorDescriptor = getGitHubConnectorDescriptor();
        @Nullable String context = connectorDescriptor.getContextIdentifier();
        // The run is built from the type, the context name, the source branch head SHA and a link
        // to the merge request details page. It is titled with the progress message and marked in
        // progress.
        return CheckRun.builder(
                        type,
                        StringUtils.isEmptyOrElse(context, GitHubRepositoryConnectorDescriptor.CONTEXT_IDENTIFIER_DEFAULT),
                        headSourceBranchSHA,
                        getLinkProvider().createMergeRequestDetailsLink(mergeRequestIdentifier)
                )
                .withOutputTitle(ANALYSIS_IN_PROGRESS_MESSAGE)
                .setInProgress()
                .build();
    }

    private Long postCheckRun(CheckRun checkRun, MergeRequestIdentifier mergeRequestIdentifier) throws ServiceCallException {
        // The target repository is parsed from the merge request's repository name, not from the
        // connector descriptor.
        return client.get().createCheckRun(PlatformRepositoryIdentifier.fromRepositoryName(mergeRequestIdentifier.repositoryName), checkRun);
    }

    private void closeOutdatedCheckRuns(GitHubCheckRunIndex gitHubCheckRunIndex, CommitDescriptor webHookCommit)
            throws StorageException, ServiceCallException {
        for (GitHubCheckRunEntry checkRunEntry : gitHubCheckRunIndex.readIdsForBranch(webHookCommit.getBranchName())) {
            CommitDescriptor checkRunCommit = checkRunEntry.getCommit();
            long checkRunId = checkRunEntry.getCheckRunId();

            // Equal timestamps count as current. For example, webhook time 100 keeps runs stored
            // at 100 and closes a run stored at 90.
            if (webHookCommit.getTimestamp() <= checkRunCommit.getTimestamp()) {
                LOGGER.debug("Keeping check run '{}', because its commit '{}' is more recent than the received webhook commit '{}'.",
                        checkRunId, checkRunCommit, webHookCommit);
                continue;
            }

            PlatformRepositoryIdentifier repositoryId = PlatformRepositoryIdentifier.fromRepositoryName(getConnectorDescriptor().getRepositoryName());
            Optional<CheckRun> existingCheckRun = client.get().getCheckRunById(repositoryId, checkRunId);
            // If a run cannot be fetched, its index entry stays, so the next webhook on this
            // branch tries again.
            if (!existingCheckRun.isPresent()) {
                LOGGER.debug("Could not fetch existing check run found for ID '{}'. Retrying next time.", checkRunId);
                continue;
            }

            // The entry is removed only when closing succeeds. A failed close keeps it for a later
            // attempt.
            if (client.get().closeCheckRun(existingCheckRun.get(), repositoryId, "Skipped because a newer commit was found on the source branch.")) {
                gitHubCheckRunIndex.removeCheckRun(checkRunCommit, checkRunEntry.getCheckRunType());
            } else {
                LOGGER.debug("Could not fetch existing check run found for ID '{}'. Retrying next time.", checkRunId);
            }
        }
    }

    private GitHubRepositoryConnectorDescriptor getGitHubConnectorDescriptor() {
        // The cast matches the GitHubRepositoryConnectorDescriptor class passed to the superclass
        // constructor.
        return (GitHubRepositoryConnectorDescriptor) getConnectorDescriptor();
    }
}
