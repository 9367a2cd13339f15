/*
 * Collects the build jobs reported for a merge request's source head commit from two GitHub
 * sources, check runs and commit statuses, both fetched through the pull request client for one
 * repository. Check runs are filtered by name and commit statuses by context. Both pass the
 * include/exclude patterns inherited from the base handler. Each result is converted to a
 * GitHubBuildJob, and the two lists are joined.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequestBuildJobHandler;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Merge request build job handler for GitHub.
 */
public class GitHubMergeRequestBuildJobHandler extends MergeRequestBuildJobHandler<GitHubBuildJob> {

	/**
	 * Identifies the repository whose check runs and commit statuses are requested.
	 */
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	/**
	 * Selects, through CheckRunBuilder, the set of check run names to leave out.
	 */
	private final String contextIdentifier;
	private final GitHubPullRequestClient client;

	public GitHubMergeRequestBuildJobHandler(
			GitHubPullRequestClient client,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport,
			PlatformRepositoryIdentifier repositoryIdentifier,
			String contextIdentifier
	) {
		super(buildIncludeExcludeRegexSupport);
		this.repositoryIdentifier = repositoryIdentifier;
		this.contextIdentifier = contextIdentifier;
		this.client = client;
	}

	@Override
	protected List<GitHubBuildJob> getPlatformMergeRequestBuildJobs(String mergeRequestSourceHead) throws ServiceCallException {
		List<GitHubBuildJob> allBuildJobs = new ArrayList<>();

		allBuildJobs.addAll(getMatchingCheckRuns(mergeRequestSourceHead));
		allBuildJobs.addAll(getMatchingCommitStatuses(mergeRequestSourceHead));

		return allBuildJobs;
	}

	/**
	 * One client call returns every check run for the head commit. Filtering and conversion then
	 * happen locally, and an empty response gives an empty list.
	 */
	private List<GitHubBuildJob> getMatchingCheckRuns(String mergeRequestSourceHead) throws ServiceCallException {
		List<CheckRun> allCheckRuns = client.getCheckRuns(repositoryIdentifier, mergeRequestSourceHead);

		// Drops check runs whose names match this context's own runs, so Melnevo's results never
		// count as build jobs of the merge request.
		Set<String> melnevoCheckRunNames = CheckRunBuilder.getMelnevoCheckRunNames(contextIdentifier);
		List<CheckRun> matchingCheckRuns =
			CollectionUtils.filter(allCheckRuns, checkRun -> !melnevoCheckRunNames.contains(checkRun.name()) &&
					buildIncludeExcludeRegexSupport.isIncluded(checkRun.name()));
		// Each conversion looks up a logger through LogManager.getLogger() at the time it runs.
		return CollectionUtils.map(matchingCheckRuns, checkRun -> GitHubBuildJob.fromCheckRun(checkRun, LogManager.getLogger()));
	}

	/**
	 * Each kept status becomes a job through the GitHubBuildJob constructor, and the stream's
	 * toList() returns an unmodifiable list.
	 */
	private Collection<GitHubBuildJob> getMatchingCommitStatuses(String mergeRequestSourceHead) throws ServiceCallException {
		List<GitHubCommitStatus> allCommitStatuses =
			client.getCommitStatuses(repositoryIdentifier, mergeRequestSourceHead);
		// Commit statuses are matched by their context, using only the include/exclude patterns
		// and no exclusion of Melnevo names.
		return allCommitStatuses.stream()
			.filter(commitStatus -> buildIncludeExcludeRegexSupport.isIncluded(commitStatus.context()))
			.map(GitHubBuildJob::new)
			.toList();
	}
}
