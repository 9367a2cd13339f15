package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the changes of a Bitbucket Cloud git repository.
 */
@ASolmeRioProcessor
public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector used to create the {@link IRepositoryConnection}. */
	@ASolmeRioParameterObject
	public BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection is built from the connector's parameters and logs through this
		// processor's logger.
		return connector.createConnection(getLogger());
	}

}
