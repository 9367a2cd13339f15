/*
 * Extends the generic repository content updater as a processor and overrides only the connection
 * factory, building the connection from the public Bitbucket Cloud connector parameter object.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

@ASolmeRioProcessor
public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector used to create the {@link IRepositoryConnection}. */
	@ASolmeRioParameterObject
	public BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector starts as a default instance, so this call has a connector unless the
		// field is reassigned, and it hands over this processor's logger.
		return connector.createConnection(getLogger());
	}

}
