/*
 * Processor that updates Git branch contents for a Bitbucket Server repository. Its only own step
 * hands connection creation to the embedded connector parameter object.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Updates all files in one or more Git branches. */
@ASolmeRioProcessor
public class BitbucketServerContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector base. */
	@ASolmeRioParameterObject
	public BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is built on each call, with the processor's logger passed through.
		return connector.createConnection(getLogger());
	}

}
