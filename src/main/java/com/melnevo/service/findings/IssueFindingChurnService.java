/*
 * Exposes the aggregated finding churn of an issue by supplying the result step of
 * FindingChurnByIssueServiceBase: the base passes in the FindingChurnList it built, and this class
 * turns it into the HTTP response.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service which returns an aggregated findings churn across all commits of an Issue
 */
@ASolmeRioService(id = "issue-finding-churn/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for determining an aggregated findings churn across all commits of the issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "For the issue id form the query target returns the issue findings churn.", returnValue = "FindingChurnList")
public class IssueFindingChurnService extends FindingChurnByIssueServiceBase {

	@Override
	protected HttpResult createResult(FindingChurnList issueFindingChurn, HttpQuery query) {
		// The churn list is serialized as given, with the query passed along, and is neither
		// filtered nor reshaped here.
		return serializeObjectToHttp(issueFindingChurn, query);
	}

}
