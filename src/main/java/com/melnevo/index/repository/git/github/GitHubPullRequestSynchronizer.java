/*
 * Reconciles the merge request index with the open pull requests of the configured GitHub
 * repository. process builds an installation-authenticated client through the helper and lists the
 * open pull requests. It skips those whose head lies in another repository and reassociates each
 * remaining pull request id with its current head commit and target branch. The serverOptionIndex
 * and mergeRequestIndex it uses are inherited from the base class.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.PullRequestService;

/** Synchronizes the pull request index of Melnevo based on the information available in GitHub. */
@ASolmeRioProcessor
public class GitHubPullRequestSynchronizer extends PullRequestSynchronizerBase {

    /** The access token index. */
    @ASolmeRioFieldParameter(parameter = "access-tokens", attribute = "rw-global",
        description = "The access token index", optional = false)
    public AccessTokenIndex accessTokenIndex;

    /** {@link SolmeRioParamDoc} */
    @ASolmeRioParameterObject
    public GitHubClientHelper clientHelper = new GitHubClientHelper();

    /** {@inheritDoc} */
    @Override
    public Void process() throws SolmeRioException {
        try {
            // SolmeRioException::new makes helper failures, such as a missing installation,
            // surface directly as this method's exception.
            PullRequestService service = new PullRequestService(
                clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, SolmeRioException::new));
            List<PullRequest> pullRequests =
                service.getPullRequests(RepositoryId.createFromId(clientHelper.repositoryName),
                    "open");

            for (PullRequest pullRequest : pullRequests) {
                // A fork's head commit lives in another repository, so its pull request is not
                // recorded.
                if (isCrossRepositoryPullRequest(pullRequest)) {
                    continue;
                }

                long id = pullRequest.getId();
                String headCommit = pullRequest.getHead().getSha();
                String targetBranch = pullRequest.getBase().getRef();

                // Each remaining pull request is keyed by its GitHub id, with the head SHA and the
                // base branch name.
                mergeRequestIndex.reassociateMergeRequest(id, headCommit, targetBranch);
            }
        } catch (ServiceCallException | IOException e) {
            // Both GitHub and storage failures are rethrown as one SolmeRioException, which aborts
            // the whole synchronization.
            throw new SolmeRioException(e);
        }
        // The Void result carries no value; the work is done through the index updates.
        return null;
    }

    /**
     * Determines whether this pull request is a cross repository (i.e. cross-fork) pull request.
     */
    private static boolean isCrossRepositoryPullRequest(PullRequest pr) {
        String headRepo = pr.getHead().getRepo().generateId();
        String baseRepo = pr.getBase().getRepo().generateId();
        // A head repository with no id counts as cross-repository, and so does any id that differs
        // from the base, such as "fork/repo" against "owner/repo".
        return headRepo == null || !headRepo.equals(baseRepo);
    }
}
