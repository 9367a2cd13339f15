/*
 * Supplies the GitLab-specific parts of a generic merge request update trigger: fetching a merge
 * request, reading its state, head sha and target branch, and creating the annotation trigger.
 * Credentials are resolved in two steps. First, the project's GitLab connectors are searched for
 * one whose "Repository name" option matches the repository case-insensitively. Then that
 * connector's "Account" option is looked up in the global credentials index. The second step is
 * public and static, so the annotation trigger can reuse it with a connector it already holds.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A PostRevisionAnalysisTrigger that votes and comments on updated merge requests for GitLab
 */
public class GitLabMergeRequestUpdateTrigger extends PullRequestUpdateTriggerBase<GitLabClient.GitLabMergeRequest> {

	@Override
	protected GitLabClient.GitLabMergeRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {

		// A new client is built on every fetch, so each call uses the credentials as currently
		// stored.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName);
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		return client.getMergeRequest(repositoryName, pullRequestId);
	}

	private static ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException {

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = projectConfiguration
				.getConnectorsByName(ERepositoryConnector.GITLAB.getReadableName());
		// The comparison ignores case, so "Group/Repo" matches "group/repo"; if several connectors
		// match, findAny may return any of them.
		Optional<ConnectorConfiguration> configuration = connectors.stream().filter(
						con -> repositoryName.equalsIgnoreCase(con.getOptionValue("Repository name")))
				.findAny();

		if (!configuration.isPresent()) {
			// The message lists every configured repository name in quotes, such as 'a', 'b'; with
			// no GitLab connectors, joining an empty stream yields just the prefix and suffix,
			// "''".
			throw new ServiceCallException(
					"Failed to extract " + ERepositoryConnector.GITLAB.getReadableName() + " connector for repository "
							+ repositoryName + ". Tried to find '" + repositoryName + "', but only found " + connectors
							.stream().map(con -> con.getOptionValue("Repository name"))
							.collect(Collectors.joining("', '", "'", "'")));
		}

		return extractCredentials(configuration.get(), globalStorageSystem);
	}

	/**
	 * Extracts the credentials for GitLab from a connector configuration
	 */
	public static ExternalCredentials extractCredentials(
			ConnectorConfiguration connectorConfiguration,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceCallException, StorageException {

		String account = connectorConfiguration.getOptionValue("Account");
		// A connector without an "Account" option cannot be mapped to stored credentials, so this
		// fails early with the connector's identifier in the message.
		if (account == null) {
			throw new ServiceCallException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}
		ExternalCredentialsIndex credentialsIndex = globalStorageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
		ExternalCredentials credentials = credentialsIndex.getValue(account);
		// The account name exists but has no entry in the global credentials index.
		if (credentials == null) {
			throw new ServiceCallException("Failed to find credentials for account " + account);
		}
		return credentials;
	}

	@Override
	protected boolean isClosed(GitLabClient.GitLabMergeRequest mergeRequest) {
		// Any state other than exactly "opened" counts as closed, such as "merged" or "closed"; a
		// null state also counts as closed, because equals is called on the literal.
		return !"opened".equals(mergeRequest.getState());
	}

	@Override
	protected String getSourceHeadCommitSha1(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.getSha();
	}

	@Override
	protected String getTargetBranch(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.getTargetBranch();
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new GitLabMergeRequestAnnotationTrigger();
	}
}
