/*
 * Plugs GitLab into the generic repository change retrieval processor. The base class drives
 * retrieval and asks createRepositoryConnection for a connection, which is delegated to the
 * annotated GitLabRepositoryConnector parameter object.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for Git on GitLab. */
@ASolmeRioProcessor
public class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Parameter. */
	@ASolmeRioParameterObject
	public GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector builds the connection and receives this processor's logger for its output.
		return connector.createConnection(getLogger());
	}

}
