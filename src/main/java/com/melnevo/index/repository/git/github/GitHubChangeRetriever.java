/*
 * Gives the change-retrieval base class a Git connection to a GitHub-hosted repository that
 * authenticates as the app installation. All connection setup is delegated to the connector field,
 * which the framework fills as a parameter object.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for Git repositories hosted on GitHub. */
@ASolmeRioProcessor
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameterObject
	public GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection, passing along this processor's logger.
		return connector.createConnection(getLogger());
	}
}
