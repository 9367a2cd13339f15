/*
 * Plugs GitLab into the generic repository content update processor. The base class performs the
 * update and obtains its connection from createRepositoryConnection, which is delegated to the
 * annotated GitLabRepositoryConnector parameter object.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for Git on GitLab. */
@ASolmeRioProcessor
public class GitLabContentUpdater extends RepositoryContentUpdaterBase {

    /** Parameter. */
    @ASolmeRioParameterObject
    public GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createRepositoryConnection()
            throws RepositoryException {
        // The connector creates the connection and receives this processor's logger, the same as
        // in the GitLab change retriever.
        return connector.createConnection(getLogger());
    }
}
