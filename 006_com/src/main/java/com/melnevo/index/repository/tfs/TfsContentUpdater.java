/*
 * Gives the inherited content updater its connection and connection identifier, both drawn from
 * one connector instance. Unlike the change retriever, it does not catch a StackOverflowError
 * during connection creation, so that error propagates unchanged.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates the content for Team Foundation Server repositories.
 */
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The profiling monitor from the base step is handed to the connector so connection work
		// is measured by the running step.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
