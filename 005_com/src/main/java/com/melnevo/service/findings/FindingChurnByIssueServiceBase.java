/*
 * Serves, for a GET query whose target names an issue, the combined finding churn over all commits
 * mapped to that issue. process looks up the issue's commits, takes the branch from the last of
 * them, merges the per-commit churn lists and refreshes the death commits of the added and
 * changed-code findings against that branch's head. The subclass's createResult then renders the
 * list. When the issue has no commits, an empty churn anchored at the latest commit of the chosen
 * branch is returned instead.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;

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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for services that provide the finding churn of all commits belonging to an issue.
 */
public abstract class FindingChurnByIssueServiceBase extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		getPermissions().checkReadCurrentProject();

		RepositoryCommitIssueMappingIndex index = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		List<CommitDescriptor> issueCommits = index.getCommitsForIssue(query.getTarget());

		// The branch is computed before the empty check because the empty result is also anchored
		// at this branch's latest commit.
		String branch = determineIssueBranch(issueCommits);

		if (issueCommits.isEmpty()) {
			return createResult(createEmptyFindingsChurn(branch), query);
		}

		FindingChurnListIndex findingChurnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(issueCommits);
		// If aggregation yields nothing, an empty churn at the branch's latest commit is used, so
		// the steps below always receive a list.
		FindingChurnList findingChurnList = FindingChurnList.aggregate(findingChurnLists).orElse(
				createEmptyFindingsChurn(branch));
		// Death commits are resolved once, after merging, for the combined list rather than per
		// commit.
		updateDeathCommits(branch, findingChurnList);

		return createResult(findingChurnList, query);
	}

	private static FindingChurnList createEmptyFindingsChurn(String branch) {
		return new FindingChurnList(CommitDescriptor.latestOnBranch(branch));
	}

	/** Returns the result for the given finding churn. */
	protected abstract HttpResult createResult(FindingChurnList findingChurnList, HttpQuery query);

	/** Determines the issue branch. */
	private String determineIssueBranch(List<CommitDescriptor> issueCommits) throws StorageException {
		// The branch of the issue's last commit is used; when no first/last pair can be extracted,
		// the project's default branch is used instead.
		return Optional.ofNullable(FirstLastCommit.extractFromList(issueCommits))
				.map(firstLastCommit -> firstLastCommit.lastCommit.getBranchName())
				.orElse(getDefaultBranchName());
	}

	/** Queries independently for the death commits for the given findings. */
	private void updateDeathCommits(String branch, FindingChurnList findingChurnList) throws StorageException {
		List<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
		List<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();

		// Returns early so the tracked-findings index is not opened when there is nothing to
		// update.
		if (addedFindings.isEmpty() && findingsInChangedCode.isEmpty()) {
			return;
		}

		List<TrackedFinding> allFindings = CollectionUtils.unionList(addedFindings, findingsInChangedCode);
		// The index is read at the head of the issue branch, so death commits reflect that
		// branch's latest state.
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branch);
		TrackedFindingsByIdIndex trackedIndex = openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead);
		trackedIndex.updateDeathCommits(allFindings);
	}

}
