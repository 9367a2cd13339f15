/*
 * Connects indexing to an Artifactory repository by filling in the generic artifact-store
 * connector base with Artifactory types. One repository-info object is created per connector. That
 * same object goes to every new connection and is returned by getRepositoryInfo, so both always
 * see the same settings.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.core.core.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.shared.RepositoryException;

/** Support for scanning/updating an Artifactory repository */
public class ArtifactoryRepositoryConnector
		extends ArtifactStoreRepositoryConnectorBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient, ArtifactoryRepositoryConnection> {

	/**
	 * Single settings object, created empty in the constructor and never replaced afterwards.
	 */
	@StepParameterObject
	private final ArtifactoryRepositoryInfo repositoryInfo;

	public ArtifactoryRepositoryConnector(ReportMappingSupport reportMappingSupport) {
		super(reportMappingSupport);
		this.repositoryInfo = new ArtifactoryRepositoryInfo();
	}

	@Override
	protected ArtifactoryRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor,
																   IParallelTaskExecutor executor) throws RepositoryException {
		// Each call builds a new connection over the base parameters and this same settings
		// instance.
		return new ArtifactoryRepositoryConnection(getBaseParameters(), repositoryInfo, profilingMonitor,
				reportMappingSupport, executor);
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
