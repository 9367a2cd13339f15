/*
 * Opens an Artifactory connection by configuring the generic artifact-store connection base with a
 * factory that turns repository info into a SimpleArtifactoryClient. The factory fills in a
 * default public context path before building the client. The store type is reported as
 * "Artifactory".
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.core.core.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/** A connection to an Artifactory repository. */
public class ArtifactoryRepositoryConnection
		extends ArtifactStoreRepositoryConnectionBase<ArtifactoryRepositoryInfo, SimpleArtifactoryClient> {

	/**
	 * One logger shared by every client this class creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public ArtifactoryRepositoryConnection(RepositoryConnectorBaseParameterStep repositoryConnectorBaseParameterStep,
										   ArtifactoryRepositoryInfo repositoryInfo,
										   IProfilingMonitor profilingMonitor,
										   ReportMappingSupport reportMappingSupport, IParallelTaskExecutor executor) throws RepositoryException {
		// The lambda captures the profiling monitor, so the factory handed to the base constructor
		// needs only the repository info.
		super(repositoryConnectorBaseParameterStep, repositoryInfo,
				profilingMonitor, reportMappingSupport, info -> createArtifactoryClient(info, profilingMonitor),
				executor);
	}

	/** Creates the client, defaulting the public context path to "artifactory" if it is not set. */
	private static SimpleArtifactoryClient createArtifactoryClient(
			ArtifactoryRepositoryInfo repositoryInfo,
			IProfilingMonitor profilingMonitor) {
		// Writes the default back into the repository info itself, so an empty path stays
		// "artifactory" on that object after the client is built and for any later reader.
		if (StringUtils.isEmpty(repositoryInfo.getPublicContextPath())) {
			repositoryInfo.setPublicContextPath("artifactory");
		}
		return new SimpleArtifactoryClient(
				repositoryInfo.getExternalCredentials(),
				repositoryInfo.getPublicContextPath(),
				LOGGER,
				profilingMonitor);
	}

	@Override
	protected String getArtifactStoreType() {
		return "Artifactory";
	}
}
