package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.NoSuchIssueException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base {@link SolmeRioServiceBase service} for retrieving {@link FindingChurnList} based on the linked commits.
 */
public abstract class FindingChurnByIssueServiceBase extends SolmeRioServiceBase {

    /** Returns the finding churn of the commits linked to the issue given as query target. */
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        query.checkMethod(EHttpMethod.GET);
        getPermissions().checkReadCurrentProject();

        String issueId = query.getTarget();
        IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
        // The issue must exist in the issue history, otherwise the request fails before any commit
        // lookup.
        if (issueHistoryIndex.getById(issueId) == null) {
            throw new NoSuchIssueException("Unknown issue with id '" + issueId + "'.");
        }
        RepositoryCommitIssueMappingIndex index = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
        List<CommitDescriptor> issueCommits = index.getCommitsForIssue(issueId);
        // The branch is worked out before the empty check, because even an empty churn result
        // needs a branch for its latest-commit descriptor.
        String branch = determineIssueBranch(issueCommits);
        if (issueCommits.isEmpty()) {
            return createResult(createEmptyFindingsChurn(branch), query);
        }

        FindingChurnListIndex findingChurnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
        List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(issueCommits);

        // If the churn lists cannot be aggregated, the result falls back to an empty churn on the
        // issue's branch.
        FindingChurnList findingChurnList = FindingChurnList.aggregate(findingChurnLists)
                .orElse(createEmptyFindingsChurn(branch));
        updateDeathCommits(branch, findingChurnList);
        return createResult(findingChurnList, query);
    }

    /** Creates an empty {@link FindingChurnList} for the given {@code branch}. */
    private static FindingChurnList createEmptyFindingsChurn(String branch) {
        return new FindingChurnList(CommitDescriptor.latestOnBranch(branch));
    }

    /** Creates the {@link HttpResult} based on the given {@code findingChurnList}. */
    protected abstract HttpResult createResult(FindingChurnList findingChurnList, HttpQuery query);

    /**
     * Returns the branch of the last issue commit, or the default branch of the project if there is no such commit.
     */
    private String determineIssueBranch(List<CommitDescriptor> issueCommits) throws StorageException {
        // The branch of the last linked commit is used. An issue with no commits falls back to the
        // project's default branch.
        return Optional.ofNullable(FirstLastCommit.extractFromList(issueCommits))
                .map(firstLastCommit -> firstLastCommit.lastCommit.getBranchName())
                .orElse(getDefaultBranchName());
    }

    /** Performs an update of the death commits for the currently known findings. */
    private void updateDeathCommits(String branch, FindingChurnList findingChurnList) throws StorageException {
        List<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
        List<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
        if (addedFindings.isEmpty() && findingsInChangedCode.isEmpty()) {
            return;
        }

        // Added findings and findings in changed code are combined so their death commits can be
        // filled in with a single index call.
        List<TrackedFinding> allFindings = CollectionUtils.unionList(addedFindings, findingsInChangedCode);

        // Death commits are resolved against the head of the issue's branch, so they reflect the
        // branch's latest state.
        HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branch);
        openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead).updateDeathCommits(allFindings);
    }
}
