package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Component for updating the content of a git repository hosted on Azure DevOps. */
public class AzureDevOpsGitContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connector for this updater. */
	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection is built from the connector's step parameters and reports to this step's
		// profiling monitor.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		// Uses the same identifier source as the change retriever, so both steps built from one
		// connector setup refer to one connection.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
