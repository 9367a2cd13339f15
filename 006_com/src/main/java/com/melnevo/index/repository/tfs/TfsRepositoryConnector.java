package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TimeoutRetryPolicy;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Connector that retrieves data from Team Foundation Server repositories.
 */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Name of the branch lookup path parameter */
	/* package */static final String BRANCH_LOOKUP_PATH_PARAMETER = "branch-lookup-path";

	/** Uniform path casing index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UniformPathCasingIndex uniformPathCasingIndex;

	/** Repository information index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "tfs-repository-infos")
	private TfsRepositoryInfoIndex repositoryInfoIndex;

	/** Retry policy step parameter group. */
	@StepParameterObject
	private final TimeoutRetryPolicy.StepParameters retryPolicy = new TimeoutRetryPolicy.StepParameters();

	/**
	 * Extra paths that should also be investigated during branch lookup.
	 */
	@StepParameter(value = BRANCH_LOOKUP_PATH_PARAMETER, optional = true)
	private final List<String> branchLookupPaths = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// A new retry policy is built for every connection, so connections don't share retry
		// state; the extra lookup paths and both indexes are passed on as they stand.
		return new TfsRepositoryConnection(getBaseParameters(), getExternalCredentials(), branchLookupPaths,
				uniformPathCasingIndex, repositoryInfoIndex, retryPolicy.createRetryPolicy());
	}
}
