/*
 * Plugs Artifactory into the generic repository content updating by supplying the connection the
 * inherited update logic works on, built by the connector that is filled as this processor's
 * parameter object.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

@ASolmeRioProcessor(description = "Content updater for Artifactory")
public class ArtifactoryContentUpdater extends RepositoryContentUpdaterBase {

	/** Parameterisation for the repository configuration. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	/** Creates the connection to the Artifactory repository. */
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this processor's logger so connection messages go to the same log.
		return connector.createConnection(getLogger());
	}


}
