/*
 * Builds the repository connection for the file system content updater, wiring the connector
 * parameter object to the hidden-element flag and this processor's logger each time a connection
 * is requested.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/** Implementation to update files from a file system directory */
@ASolmeRioProcessor(description = "Content updater for filesystem.")
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connector */
	@ASolmeRioParameterObject
	public FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() {
		// init has to come first, since createConnection passes the flag into the new connection
		// and changing it later does not reach that connection.
		connector.init(hiddenElementConnector);
		return connector.createConnection(getLogger());
	}

}
