package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * This processor can be used independently of the {@link BitbucketServerContentUpdater} in order to determine which
 * Git commits changed stuff that has to be indexed for which branches and commits.
 */
@ASolmeRioProcessor
public class BitbucketServerChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector base. */
	@ASolmeRioParameterObject
	public BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is built from the connector's current parameters on every call.
		return connector.createConnection(getLogger());
	}
}
