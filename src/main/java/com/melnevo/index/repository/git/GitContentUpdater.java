/*
 * Plugs Git into the shared content-update processing by building the repository connection that
 * the base class works through from the configured Git connector.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** A content updater for Git */
@ASolmeRioProcessor(description = "Content updater for Git")
public class GitContentUpdater extends RepositoryContentUpdaterBase {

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
