/*
 * Gerrit change-retrieval processor that extends RepositoryChangeRetrieverBase and supplies only
 * its repository connection, which the GerritRepositoryConnector field builds; that field is
 * marked as a parameter object, so its settings are processor parameters.
 */
package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for Gerrit */
@ASolmeRioProcessor(description = "Change retriever for Gerrit")
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Gerrit connector config */
	@ASolmeRioParameterObject
	public GerritRepositoryConnector connector = new GerritRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is built on each call and given this processor's logger; any
		// RepositoryException from the connector reaches the caller unchanged.
		return connector.createConnection(getLogger());
	}
}
