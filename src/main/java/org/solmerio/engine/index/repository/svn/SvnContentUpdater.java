/*
 * Adapts the shared content-updating processor to SVN: its only override builds the repository
 * connection from the public connector parameter object, so every SVN-specific setting is held in
 * that connector, not here.
 */
package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * SVN specific content updater.
 */
@ASolmeRioProcessor(description = "Content updater for SVN")
public class SvnContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connection definition. */
	@ASolmeRioParameterObject
	public SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call creates a connection from the connector's current field values and passes
		// along this processor's own logger; a RepositoryException from the connector propagates
		// unchanged.
		return connector.createConnection(getLogger());
	}

}
