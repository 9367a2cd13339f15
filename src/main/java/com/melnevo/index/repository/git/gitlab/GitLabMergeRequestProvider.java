/*
 * Adapts GitLab merge requests of one repository to the generic MergeRequestProvider. The
 * repository name and a shared GitLabClient are fixed at construction, and every list or fetch
 * call goes through that client. Each fetched merge request is wrapped in an anonymous adapter
 * that maps GitLab fields and state strings onto the generic identifier, status, branches and URL.
 * Support checks add a completeness test on top of the base class rules.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link MergeRequestProvider} implementation for GitLab projects.
 */
public class GitLabMergeRequestProvider extends MergeRequestProvider<GitLabMergeRequest> {

    /**
     * These are the GitLab state strings that getStatus maps. Any other state becomes OTHER.
     */
    private static final String STATUS_OPEN = "opened";
    private static final String STATUS_MERGED = "merged";

    private final String repositoryName;
    private final GitLabClient client;

    public GitLabMergeRequestProvider(String repositoryName, GitLabClient client) {
        this.repositoryName = repositoryName;
        this.client = client;
    }

    @Override
    protected List<GitLabMergeRequest> getPlatformMergeRequests() throws ServiceCallException {
        // Only open merge requests are listed, so merged or closed ones reach this provider only
        // through getPlatformMergeRequest.
        return client.listOpenMergeRequests(repositoryName);
    }

    @Override
    public GitLabMergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
        return client.getMergeRequest(repositoryName, id);
    }

    @Override
    protected MergeRequestProvider.MergeRequestAdapter createMergeRequestAdapter(
            GitLabMergeRequest mergeRequest) {
        return new MergeRequestProvider.MergeRequestAdapter() {

            @Override
            public MergeRequestIdentifier getIdentifier() {
                // The adapter captures mergeRequest and reads its fields at each call rather than
                // copying them at creation.
                return new MergeRequestIdentifier(repositoryName, mergeRequest.getId());
            }

            @Override
            public EMergeRequestStatus getStatus() {
                EMergeRequestStatus status;
                // For example, "opened" maps to OPEN, "merged" maps to MERGED, and "closed" falls
                // to the default and maps to OTHER.
                switch (mergeRequest.getState()) {
                    case STATUS_OPEN:
                        status = EMergeRequestStatus.OPEN;
                        break;
                    case STATUS_MERGED:
                        status = EMergeRequestStatus.MERGED;
                        break;
                    default:
                        status = EMergeRequestStatus.OTHER;
                        break;
                }
                return status;
            }

            @Override
            public String getTitle() {
                return mergeRequest.getTitle();
            }

            @Override
            public SourceBranchAndCommit getSourceBranchAndCommit() {
                // The source commit is the merge request's sha, which isMergeRequestSupported
                // requires to be non-empty.
                return new SourceBranchAndCommit(mergeRequest.getSourceBranch(), mergeRequest.getSha());
            }

            @Override
            public String getTargetBranch() {
                return mergeRequest.getTargetBranch();
            }

            @Override
            public String getUrl() {
                // The URL is built by the client from the repository name and the merge request
                // id.
                return client.getMergeRequestUrl(repositoryName, mergeRequest.getId());
            }
        };
    }

    @Override
    public boolean isMergeRequestSupported(GitLabMergeRequest gitLabMergeRequest) throws ServiceCallException {
        // The completeness check runs only after the base class accepts the merge request, because
        // && short-circuits.
        return super.isMergeRequestSupported(gitLabMergeRequest)
                && !isIncompleteMergeRequest(gitLabMergeRequest);
    }

    /**
     * A merge request is incomplete if it lacks a commit SHA or a target branch.
     */
    private static boolean isIncompleteMergeRequest(GitLabMergeRequest gitLabMergeRequest) {
        return StringUtils.isEmpty(gitLabMergeRequest.getSha())
                || StringUtils.isEmpty(gitLabMergeRequest.getTargetBranch());
    }

    @Override
    public boolean isCrossRepositoryMergeRequest(GitLabMergeRequest mergeRequest) {
        // Returns true when the source and target project ids differ, meaning the merge request
        // comes from another project such as a fork.
        return mergeRequest.getSourceProjectId() != mergeRequest.getTargetProjectId();
    }

}
