/*
 * Connects to a repository through a connector object and retrieves its changes, reusing the
 * inherited retrieval run. The connector supplies both the connection and the connection
 * identifier, so both come from the same parameter set. Connection creation and the
 * commit-producing run each catch a StackOverflowError, trim its stack trace and rethrow it
 * wrapped, so a deep recursion fails the step with an ordinary exception.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.RepositoryNeedsRescheduleException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/** Retrieves changed elements from Team Foundation Server repositories. */
public class TfsChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		try {
			return connector.createConnection(getProfilingMonitor());
		} catch (StackOverflowError e) {
			// The trace is shortened before wrapping so the new exception carries a compact cause
			// rather than thousands of repeated frames.
			ExceptionUtils.trimStackOverFlowTrace(e);
			// Wrapped as RepositoryException because that is the only checked exception this
			// method may throw.
			throw new RepositoryException(e.toString(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult()
			throws StorageException, RepositoryNeedsRescheduleException {
		try {
			return super.executeAndReturnCommitResult();
		} catch (StackOverflowError e) {
			ExceptionUtils.trimStackOverFlowTrace(e);
			// A RuntimeException is used because the throws clause allows only StorageException
			// and RepositoryNeedsRescheduleException, neither of which fits.
			throw new RuntimeException(e.toString(), e);
		}
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
