/*
 * Supplies the Bitbucket Cloud connection to the base change retriever. The base class calls back
 * here to open a connection and to read that connection's identifier.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** The {@link BitbucketCloudChangeRetriever} retrieves changes of incremental updates. */
public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * A single connector holds the step parameters, and both overrides read from it.
	 */
	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The new connection gets the base class's profiling monitor.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the connector's base parameters.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
