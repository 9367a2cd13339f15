/*
 * Answers a project-scoped GET request with one number. The query is parsed into an ITgaRequest,
 * its methods are fetched and assessed, and TgaAggregationUtils.calculateRatio turns the counts of
 * test gap states into a fraction. That fraction lies between 0 and 1, not 0 to 100, and it is 0
 * when its divisor is 0.
 */
package com.melnevo.service.testgap;

import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.ITgaRequest;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service to query the TGA percentage ratio on a project level for a given commit range. */
@ASolmeRioService(id = "tga-percentage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates the TGA percentage for the path after the slash or the given issue ID. " +
		"This service should be preferred over the treemap service if only percentage information is needed, " +
		"as it needs to transfer much less information over the wire.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Double", description = "Test Gap percentage. " + TgaServiceDoc.CROSS_ANNOTATION_SERVICE_ERROR_DOC)
@ASolmeRioServiceParameterDocs({
		// Only end and baseline are required. The texts for the other parameters come from
		// TgaServiceDoc, whose fields are compile-time constants as annotation attributes demand.
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = TgaServiceDoc.EXECUTION_ONLY_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = TgaServiceDoc.PARTITIONS_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = TgaServiceDoc.ALL_PARTITIONS_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = "project", description = TgaServiceDoc.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = TgaServiceDoc.ISSUE_ID_PARAMETER_DOC),
})
public class TgaPercentageService extends CrossAnnotationServiceBase {

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The request's executionOnly flag picks the formula: with it, EXECUTED methods over all
		// counted methods; without it, untested additions plus untested changes over those gaps
		// plus TESTED_CHURN. Example: 3 untested additions, 1 untested change and 4 tested churn
		// give 4 / 8 = 0.5.
		return serializeObjectToHttp(TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData), query);
	}
}
