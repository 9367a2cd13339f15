/*
 * Provides the GitHub-specific steps of the pull request update trigger: fetching a pull request
 * by id and reading its state, head commit and target branch. The base class decides when these
 * steps run and what happens with their results. Posting statuses is handed to a new
 * GitHubPullRequestAnnotationTrigger.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import java.io.IOException;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.PullRequestService;

/**
 * Task responsible for listening to webhooks related to pullrequest updates on Github and triggers inline finding
 * comments on the changed code files.
 */
public class GitHubPullRequestUpdateTrigger extends PullRequestUpdateTriggerBase<PullRequest> {

    private static final String CLOSED_STATE = "closed";

    @Override
    protected PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
                                           SchemaAwareStorageSystem projectStorageSystem, String repositoryName,
                                           long pullRequestId) throws ServiceCallException, StorageException {
        try {
            // A new helper is built from the global indexes for every fetch, and its failures are
            // raised as ServiceCallException, so callers handle one type.
            GitHubClient client = new GitHubClientHelper(repositoryName,
                globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class, null))
                .createGitHubClient(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
                    globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null), ServiceCallException::new);
            PullRequestService pullRequestService = new PullRequestService(client);
            // The library takes an int number, so the long id is narrowed: values up to
            // Integer.MAX_VALUE pass unchanged, while 2147483648 would become -2147483648.
            return pullRequestService.getPullRequest(RepositoryId.createFromId(repositoryName), (int) pullRequestId);
        } catch (IOException e) {
            // IO failures are rewrapped so the method throws only the declared
            // ServiceCallException and StorageException.
            throw new ServiceCallException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isClosed(PullRequest pullRequest) {
        // Only the exact state "closed" counts as closed; "open", any other value or null all give
        // false.
        return CLOSED_STATE.equals(pullRequest.getState());
    }

    @Override
    protected String getSourceHeadCommitSha1(PullRequest pullRequest) {
        // The head is the source side of the pull request; its SHA is the commit to analyse.
        return pullRequest.getHead().getSha();
    }

    @Override
    protected String getTargetBranch(PullRequest pullRequest) {
        // The base ref names the branch the pull request would merge into.
        return pullRequest.getBase().getRef();
    }

    @Override
    protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
        // A new annotation trigger is returned for each call.
        return new GitHubPullRequestAnnotationTrigger();
    }
}
