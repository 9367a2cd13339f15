/*
 * Analysis step that synchronizes GitHub pull requests as merge requests. Its step parameters
 * supply the repository name, the GitHub client settings, the build include/exclude patterns under
 * the "build-" prefix and the context identifier. createMergeRequestProvider combines these into a
 * pull request client and a GitHubMergeRequestProvider. The base synchronizer is given
 * GitHubChangeRetriever as the change retriever class.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.IncludeExcludeStepParameter;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;

@AnalysisStep
public class GitHubMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GitHubMergeRequestProvider, GitHubPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * The helper receives ServiceCallException::new as its exception factory, so client failures
	 * surface as ServiceCallException.
	 */
	@StepParameterObject
	private final GitHubClientHelper<ServiceCallException> clientHelper =
			new GitHubClientHelper<>(ServiceCallException::new, LOGGER);

	/**
	 * Parameters prefixed with "build-" become the include/exclude patterns that filter build jobs
	 * by name or context.
	 */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	@StepParameter("context-identifier")
	private String contextIdentifier;

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// Each call creates a new client and a new provider from the current parameter values.
		GitHubPullRequestClient client = clientHelper.createGitHubPullRequestClient();
		return new GitHubMergeRequestProvider(repositoryName, client, buildPatternSupport.get(), contextIdentifier);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GitHubChangeRetriever.class;
	}
}
