/*
 * Supplies the change-retrieval step of the base class with connections to a directory whose
 * subdirectories are revisions. The public connector field is filled as a parameter object, and
 * each connection request is handed to it.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link RepositoryChangeRetrieverBase} for the
 * {@link MultiVersionFileSystemRepositoryConnection}.
 */
@ASolmeRioProcessor(description = "Change retriever for multi version filesystem.")
public class MultiVersionFileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Connector to retrieve content. */
	@ASolmeRioParameterObject
	public MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Every call builds a new connection, which lists and parses the revision directories
		// again at that moment.
		return connector.createConnection(getLogger());
	}

}
