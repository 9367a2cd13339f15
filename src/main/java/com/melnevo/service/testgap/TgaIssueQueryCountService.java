/*
 * Answers with a single integer: the test gaps of all issues matched by the issue query plus the
 * test gaps of changes without any issue link. Execution-only queries are rejected with
 * BadRequestException before any data is fetched, after the base class has already checked
 * cross-annotation permissions. The issue part comes from TgaServiceUtils.processIssueQuery, which
 * returns assessed data per issue. The no-issue part comes from a TgaNoIssueRequest. Both parts
 * are counted with TgaAggregationUtils.countTestGaps, so the two numbers are on the same scale.
 */
package com.melnevo.service.testgap;

import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.CoverageSourceOptions;
import com.melnevo.service.testgap.query.TgaNoIssueRequest;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that returns the test gap count for an issue query.
 */
@ASolmeRioService(id = "tga-count", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Test Gap count for the specified issue query. "
		+ "The calculated count always includes the \"no issue\" test gaps since the given baseline as well. "
		+ "Does not support the excution only flag.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Integer|String", description = "Test Gap count. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", description = "The issue query."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive). If "
				+ "this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for "
				+ "each issue separately."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
})
public class TgaIssueQueryCountService extends CrossAnnotationServiceBase {

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		// The flag is read through a fresh CoverageSourceOptions from the same query. This check
		// comes first so that no assessment work is done for a request that will be refused.
		if (CoverageSourceOptions.createFromHttpQuery(query).isExecutionOnly()) {
			throw new BadRequestException("Cannot count test gaps when execution-only flag is set");
		}

		// the count of the issue query plus the test gaps of changes without any issue
		return serializeObjectToHttp(
				calculateTestGapCountForIssueQuery(query) + calculateNoIssueTestGaps(query), query);
	}

	// Builds the no-issue request from the same query, so it uses the same end, partitions and
	// projects as the issue part. If countTestGaps reports 2 for its data, this method returns 2.
	private int calculateNoIssueTestGaps(HttpQuery query) throws StorageException, ServiceException {
		TgaNoIssueRequest request = TgaNoIssueRequest.createFromHttpQuery(query, getServiceInfo());
		AssessedTgaData data = request.fetchAndAssessData();
		return TgaAggregationUtils.countTestGaps(data);
	}

	// Counts each issue's assessed data separately and adds the counts. Issues with 3 and 0 gaps
	// give 3, and an empty result map gives 0. With 2 no-issue gaps added by the caller, the
	// response would be 5.
	private int calculateTestGapCountForIssueQuery(HttpQuery query) throws StorageException,
			ServiceException {
		Map<String, AssessedTgaData> dataPerIssue = TgaServiceUtils.processIssueQuery(query, getServiceInfo());
		return dataPerIssue.values().stream()
				.mapToInt(assessedData -> TgaAggregationUtils.countTestGaps(assessedData)).sum();
	}
}
