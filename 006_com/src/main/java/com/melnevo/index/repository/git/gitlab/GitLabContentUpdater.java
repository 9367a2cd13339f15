/*
 * Feeds the index from GitLab by plugging a connector into the base updater, which asks for a
 * repository connection and a connection identifier; both are taken from the same connector, whose
 * settings are marked as a step parameter object.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Continuously updates the Melnevo index with files from GitLab.
 */
public class GitLabContentUpdater extends RepositoryContentUpdaterBase {

	/** {@link GitLabRepositoryConnector}. */
	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Hands the base class's profiling monitor to the new connection.
		return connector.createConnection(getProfilingMonitor());
	}

	/**
	 * Reads the identifier from the connector's base parameters, so it tracks that configuration.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
