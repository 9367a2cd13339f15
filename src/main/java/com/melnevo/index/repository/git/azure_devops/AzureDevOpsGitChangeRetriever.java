package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Component for asynchronously retrieving updates from a git repository hosted on Azure DevOps. */
public class AzureDevOpsGitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Repository connector for this retriever. */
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
		// The identifier comes from the connector's base parameters, so this retriever and the
		// content updater using the same connector settings report the same identifier.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
