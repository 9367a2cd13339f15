/*
 * Builds the repository connection for the file system change retriever: it passes the inherited
 * hiddenElementConnector flag to the connector, then has the connector create a connection that
 * logs through this processor's logger.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Implementation to retrieve changesets from a file system directory */
@ASolmeRioProcessor(description = "Change retriever for filesystem.")
public class FileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Repository connector */
	@ASolmeRioParameterObject
	public FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() {
		// The flag must be set before createConnection, because the connection copies it when
		// constructed and uses it to pick timestamp 2 when the default branch has no revision yet.
		connector.init(hiddenElementConnector);
		return connector.createConnection(getLogger());
	}
}
