package com.melnevo.service.testgap.query;

import com.melnevo.service.testgap.TgaServiceUtils;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAssessor;
import com.melnevo.service.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;

/**
 * A request of untested code. Encapsulates all information required to get untested structures from the indices.
 */
public interface ITgaRequest {

	/** Returns {@code true} iff only execution should be used when calculating test gaps. */
	boolean isExecutionOnly();

	/** Returns {@code true} iff churn should be used when calculating test gaps. */
	boolean isChurn();

	/** Returns the timestamp of the baseline. */
	long getBaselineTimestamp();

	/**
	 * Returns the {@link CommitDescriptor} of the commit up to which the indices are needed while fetching test gap data.
	 */
	CommitDescriptor getIndexAccessCommit();

	/**
	 * @see CoverageSourceOptions#getPartitions(MethodLastTestedIndex)
	 */
	List<String> getPartitions() throws StorageException;

	/**
	 * @see CoverageSourceOptions#getCrossAnnotationProjects(ProjectIndex)
	 */
	Collection<String> getCrossAnnotationProjects() throws StorageException;

	/** Creates an assessor from this request */
	TgaAssessor createAssessor();

	/** Returns the data relevant for this TGA request */
	UnassessedTestGapData fetchUnassessedData() throws StorageException, ServiceException;

	/** Returns the data relevant for the assessed TGA response. */
	AssessedTgaData fetchAndAssessData() throws StorageException, ServiceException;

	/** Creates a new TGA request based on {@link HttpQuery} */
	static ITgaRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Test paths are checked first, so a test target is handled as a single-test request even
		// when an issue id is also given.
		if (query.getTargetAsUniformPath().isTestExecutionPath()) {
			return TgaSingleTestRequest.createFromHttpQuery(query, serviceInfo);
		}

		String issueIdFromQuery = query.getStringParameter("issueId");
		// The literal "[no-issue]" is matched before the general issue check because it would
		// otherwise be treated as a real issue id.
		if (Objects.equals(issueIdFromQuery, "[no-issue]")) {
			return TgaNoIssueRequest.createFromHttpQuery(query, serviceInfo);
		}
		if (issueIdFromQuery != null) {
			// The issue mapping cache is preloaded for just this one issue before the request is
			// built.
			return TgaSingleIssueRequest.createFromHttpQuery(query, serviceInfo,
					TgaServiceUtils.createAndPreloadIssueMappingCache(serviceInfo,
							Collections.singletonList(issueIdFromQuery)));
		}
		// With no test path and no issue id, the target is treated as a path prefix.
		return TgaPathRequest.createFromHttpQuery(query, serviceInfo);
	}
}
