package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

@ASolmeRioProcessor(description = "Change retriever for Artifactory")
public class ArtifactoryChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Parameterisation for the repository configuration. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	/** Creates the connection to the Artifactory repository. */
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// Artifactory can only compute timestamps when referencing another
		// connector. So we have to make sure that that connector was scheduled
		// before this connector. In case this connector is scheduled before
		// the referenced connector any files will be processed once the
		// referenced connector has been processed. By returning null we
		// disable the processing of this connector for this scheduling round
		// and wait for a reschedule.
		try {
			// The check only applies when the timestamp interpretation names another connector;
			// otherwise timestamps need no foreign commit tree.
			if (connector.repositoryInfo.timestampInterpretation != null
					&& ETimestampInterpretationFactory
							.getReferencedConnectorId(connector.repositoryInfo.timestampInterpretation).isPresent()) {
				CommitTree commitTree = connector.repositoryInfo.foreignCommitTreeIndex.loadTree();
				// An empty foreign commit tree means the referenced connector has not run yet, so
				// timestamps could not be computed.
				if (commitTree.getAllNodes().isEmpty()) {
					getLogger().warn(
							"Artifactory was scheduled before referenced connector but needs data from this connector first. "
									+ "Skipping and waiting for reschedule!");
					// Returning null skips this round without processing any changes, so the
					// connector runs again once it is rescheduled.
					return null;
				}
			}
		} catch (RepositoryException e) {
			// Loading the foreign tree can fail with RepositoryException, which is wrapped because
			// process() may only throw SolmeRioException.
			throw new SolmeRioException(e);
		}
			
		return super.process();
	}
	
}
