/*
 * Creates the GitHub merge request provider that the update trigger works with, and pairs it with
 * the GitHub annotation trigger. createMergeRequestProvider reads the repository's GitHub
 * connector configuration, builds a pull request client through an access helper opened on global
 * storage, and hands that client to the provider along with the connector's build include/exclude
 * patterns and context identifier.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class GitHubMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, GitHubPullRequest, GitHubBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(
			GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem,
			String repositoryName
	) throws StorageException, ServiceCallException {
		// The GITHUB connector type selects which connector configuration supplies the build
		// patterns and context identifier used below.
		ConnectorConfiguration connector = extractConnectorConfiguration(
				projectStorageSystem,
				repositoryName,
				ERepositoryConnector.GITHUB
		);
		// The GitHub server URL arrives as the job's extra parameter, not from the connector
		// options.
		String githubServerUrl = getJobExtraParameter();
		// The helper opens its indexes from global storage itself, unlike the data retriever,
		// which is given them directly.
		GitHubPullRequestClient client =
				new GitHubAppBasedRepositoryAccessHelper<>(
						githubServerUrl,
						repositoryName,
						globalStorageSystem,
						ServiceCallException::new,
						LOGGER
				).createGitHubPullRequestClient();
		// The context identifier lets the build job handler leave out check runs whose names
		// CheckRunBuilder derives from it, so the provider reports only the merge request's other
		// builds.
		return new GitHubMergeRequestProvider(
				repositoryName,
				client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(connector),
				GitHubMergeRequestAnnotationTrigger.getContextIdentifier(connector)
		);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<GitHubPullRequest, GitHubBuildJob> createMergeRequestAnnotationTrigger() {
		// Each call returns a new annotation trigger built without arguments, so it gets no state
		// from this trigger.
		return new GitHubMergeRequestAnnotationTrigger();
	}
}
