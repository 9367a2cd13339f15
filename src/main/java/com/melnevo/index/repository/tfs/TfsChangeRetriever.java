/*
 * Change retriever processor for TFS that opens its repository connection through the public
 * connector field, which the processor framework fills as a parameter object. Opening the
 * connection and the whole process run both catch StackOverflowError, trim its trace and rethrow
 * it as a checked RepositoryException or SolmeRioException. A deep recursion therefore ends as an
 * ordinary failure of this processor instead of an uncaught error.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/** Change retriever for TFS */
@ASolmeRioProcessor(description = "Change retriever for TFS")
public class TfsChangeRetriever extends RepositoryChangeRetrieverBase {

    /** The connector to be used. */
    @ASolmeRioParameterObject
    public TfsRepositoryConnector connector = new TfsRepositoryConnector();

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createRepositoryConnection()
            throws RepositoryException {
        try {
            // Each call builds a new TfsRepositoryConnection from the connector's current settings
            // and this processor's logger.
            return connector.createConnection(getLogger());
        } catch (StackOverflowError e) {
            ExceptionUtils.trimStackOverFlowTrace(e);
            throw new RepositoryException(e.toString(), e);
        }
    }

    /**
     * Same overflow handling for the whole retrieval run, so a deep recursion fails this processor
     * with a SolmeRio error.
     */
    @Override
    public CommitDescriptor process() throws SolmeRioException {
        try {
            return super.process();
        } catch (StackOverflowError e) {
            ExceptionUtils.trimStackOverFlowTrace(e);
            throw new SolmeRioException(e.toString(), e);
        }
    }
}
