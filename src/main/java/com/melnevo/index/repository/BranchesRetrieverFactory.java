package com.melnevo.index.repository;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.artifactory.ArtifactoryBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudGitBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.gerrit.GerritBranchRetriever;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GithubGitBranchRetriever;
import com.melnevo.index.repository.svn.SVNBranchRetriever;
import com.melnevo.index.repository.tfs.TFSBranchRetriever;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Creates branch retrievers depending on the repository connector.
 */
public class BranchesRetrieverFactory {

	/**
	 * Creates a branch retriever from various parameters. This method contains the logic of deciding which branch
	 * retriever to use. If there is no meaningful way for a given {@link ERepositoryConnector} to support branch
	 * retrieval, {@code null} is returned.
	 * 
	 * @param connectorType
	 *            The connector type as {@link String}.
	 * @param repositoryConnector
	 *            The repository connector type. Takes precedence over {@code connectorType} if not {@code null}.
	 * @param storageSystem
	 *            The {@link SchemaAwareStorageSystem}. Only needed in certain cases.
	 */
	public IBranchRetriever getBranchRetriever(ConnectorConfiguration connectorConfiguration,
			ERepositoryConnector repositoryConnector, String connectorType,
			SchemaAwareStorageSystem storageSystem, ILogger logger) throws StorageException {

		// The string type is only consulted when no enum is given, and only four display names are
		// recognised. Any other string yields null, meaning no branch retrieval.
		if (repositoryConnector == null) {
			repositoryConnector = getRepositoryConnector(connectorType);
			if (repositoryConnector == null) {
				return null;
			}
		}
		String repositoryName = connectorConfiguration.getOptionValue("Repository name");
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");

		// Git-based connectors are tried first. Non-null means the connector was handled there, so
		// the switch below only covers the remaining types.
		IBranchRetriever branchRetriever = getGitBasedBranchRetriever(repositoryConnector, repositoryName,
				pathSuffix, storageSystem, logger);
		if (branchRetriever != null) {
			return branchRetriever;
		}

		switch (repositoryConnector) {
		case ARTIFACTORY:
			return new ArtifactoryBranchRetriever();
		case SVN:
			return new SVNBranchRetriever();
		case TFS:
			return new TFSBranchRetriever();
		default:
			return null;
		}
	}

	/** Returns the concrete branch retriever for Git based repositories, or null if not supported/detected. */
	private static IBranchRetriever getGitBasedBranchRetriever(ERepositoryConnector repositoryConnector,
			String repositoryName, String pathSuffix, SchemaAwareStorageSystem storageSystem,
			ILogger logger) throws StorageException {

		// These global indexes are opened for every connector type, including non-Git ones that do
		// not use them.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class, null);
		GitHubInstallationIndex githubInstallationIndex = storageSystem
				.openGlobalIndex(GitHubInstallationIndex.class, null);

		switch (repositoryConnector) {
		case BITBUCKET:
			BitbucketCloudInstallationIndex bitbucketCloudIndex = storageSystem
					.openGlobalIndex(BitbucketCloudInstallationIndex.class, null);
			return new BitbucketCloudGitBranchRetriever(bitbucketCloudIndex, accessTokenIndex, serverOptionIndex,
					repositoryName);
		case GITHUB:
			return new GithubGitBranchRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex,
					repositoryName);
		case GERRIT:
			return new GerritBranchRetriever(pathSuffix, logger);
		// Plain Git and Gerrit identify the repository by path suffix, while the hosted services
		// below use the repository name.
		case GIT:
			return new GitBranchRetriever(serverOptionIndex, pathSuffix);
		case BITBUCKET_SERVER:
		case GITLAB:
			return new GitBranchRetriever(serverOptionIndex, repositoryName);
		default:
			return null;
		}
	}

	private static ERepositoryConnector getRepositoryConnector(String connectorType) {
		// A null connectorType throws NullPointerException from the string switch, so callers must
		// pass a non-null type whenever repositoryConnector is null.
		switch (connectorType) {
		case "Artifactory":
			return ERepositoryConnector.ARTIFACTORY;
		case "Subversion":
			return ERepositoryConnector.SVN;
		case "Bitbucket Server (On-Premise)":
			return ERepositoryConnector.BITBUCKET_SERVER;
		case "Bitbucket Cloud":
			return ERepositoryConnector.BITBUCKET;
		}
		return null;
	}
}
