package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.SingleIssueDataRetriever;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Test gap assessment request targeting an issue identified by its issue id.
 */
public class TgaSingleIssueRequest extends TgaRequestBase {

	/**
	 * The name of a request parameter identifying the issue to perform TGA for.
	 */
	public static final String ISSUE_ID_PARAMETER_NAME = "issueId";

	/** Additional query parameter to perform auto-select of issue branch */
	public static final String AUTO_SELECT_BRANCH_PARAMETER = "autoSelectBranch";

	/** The issue ID identifying the issue to perform TGA on. */
	private final String issueId;

	/**
	 * The timestamp of the last commit to the issue, used for creating the
	 * cross annotator.
	 * <p>
	 * If no commit to the issue is known, this timestamp is -1.
	 */
	private final long lastCommitToIssueTimestamp;

	public TgaSingleIssueRequest(String issueId, String selectedBranch, long baseline, long lastCommitToIssueTimestamp,
			CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		// The end commit is always the latest one on the selected branch. All indexes are read at
		// the branch head, not at the issue's last commit.
		super(coverageSourceOptions, baseline, CommitDescriptor.latestOnBranch(selectedBranch), serviceInfo);
		this.issueId = issueId;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates a {@link ITgaDataRetriever} based on an issue.
	 */
	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException {
		return new SingleIssueDataRetriever(issueId, coverageSourceOptions.getPartitions(methodLastTestedIndex),
				methodInfoIndex, methodLastTestedIndex, partitionLastUpdateIndex, crossAnnotator, methodIssueIndex);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Specific one for Issue requests.
	 */
	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		// This is -1 when no commit to the issue is known.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/**
	 * Creates a new instance out of a given http query and a cache of the
	 * commit to issue mapping.
	 */
	public static TgaSingleIssueRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache cache) throws StorageException, ServiceException {
		// This fails fast when the issue id is absent, before anything is read.
		query.requireParameter(ISSUE_ID_PARAMETER_NAME);
		String issueId = query.getStringParameter(ISSUE_ID_PARAMETER_NAME);

		return createFromHttpQuery(issueId, query, serviceInfo, cache);
	}

	/**
	 * Creates a new instance for the given issue out of a given http query.
	 */
	public static TgaSingleIssueRequest createFromHttpQuery(String issueId, HttpQuery query,
			ISolmeRioServiceInfo serviceInfo, RepositoryCommitIssueMappingIndexCache mappingIndexCache)
			throws StorageException, ServiceException {
		// The cache may return null for an issue with no mapped commits. Optional carries that
		// case into the branch and timestamp logic below.
		Optional<FirstLastCommit> firstLastCommit = Optional.ofNullable(mappingIndexCache.getValue(issueId));

		String selectedBranch = determineIssueBranch(query, serviceInfo, firstLastCommit);

		// With no mapped commits, the baseline is 0 and the last commit timestamp is -1.
		long baselineTimestamp = 0;
		long lastCommitToIssueTimestamp = -1;
		if (firstLastCommit.isPresent()) {
			// Subtracting one puts the baseline strictly before the issue's first commit. For
			// example, a first commit at 1000 gives a baseline of 999.
			baselineTimestamp = firstLastCommit.get().firstCommit.getTimestamp() - 1;
			lastCommitToIssueTimestamp = firstLastCommit.get().lastCommit.getTimestamp();
		}

		return new TgaSingleIssueRequest(issueId, selectedBranch, baselineTimestamp, lastCommitToIssueTimestamp,
				CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}

	/**
	 * Determine which branch to use for the lookup
	 * <ul>
	 * <li>The end commit parameter of the query takes precedence over all other
	 * information, unless auto-selection of the branch is requested</li>
	 * <li>Otherwise, the branch of the last commit to the issue is used.</li>
	 * <li>If no issue mappings were found, the default branch is assumed</li>
	 * </ul>
	 */
	private static String determineIssueBranch(HttpQuery query, ISolmeRioServiceInfo serviceInfo,
			Optional<FirstLastCommit> firstLastCommit) throws StorageException, ServiceException {
		// An explicit "end" wins unless autoSelectBranch is true. Only its branch is used, since
		// the request always reads the latest commit on that branch.
		if (query.hasParameter("end")
				&& !query.getBooleanParameter(AUTO_SELECT_BRANCH_PARAMETER)) {
			return TimeIntervalBasedServiceUtils
					.getEndCommit(query, getCommitDescriptorFactory(serviceInfo)).getBranchName();
		}

		if (firstLastCommit.isPresent()) {
			// Without an explicit end, the branch of the issue's most recent commit is used.
			return firstLastCommit.get().lastCommit.getBranchName();
		}

		// With no end parameter and no mapped commits, the default branch is used.
		return getDefaultBranchName(serviceInfo);
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for issue '" + issueId + "'";
	}

}
