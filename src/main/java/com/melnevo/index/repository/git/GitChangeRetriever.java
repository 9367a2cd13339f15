/*
 * Plugs Git into the shared change-retrieval processing by building the repository connection that
 * the base class works through from the configured Git connector.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** A change retriever for Git */
@ASolmeRioProcessor(description = "Change retriever for Git")
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The active connector to connect to Git. */
	@ASolmeRioParameterObject
	public GitRepositoryConnector connector = new GitRepositoryConnector();

	/**
	 * The connection comes from the public connector field, and the processor's logger is passed
	 * along so the connection can log through the same channel.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
