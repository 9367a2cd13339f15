/*
 * Content updater processor for TFS that builds its repository connection from its own connector
 * parameter object with this processor's logger. Unlike TfsChangeRetriever, it does not catch
 * StackOverflowError, so such an error propagates unchanged.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for TFS */
@ASolmeRioProcessor(description = "Content updater for TFS")
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

    /** The connector to be used. */
    @ASolmeRioParameterObject
    public TfsRepositoryConnector connector = new TfsRepositoryConnector();

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createRepositoryConnection()
            throws RepositoryException {
        return connector.createConnection(getLogger());
    }

}
