/*
 * Returns the finding delta of a proposed merge from the source commit into the target commit,
 * serialized in the format the query selects. Filter settings are parsed from the query, covering
 * the documented filter, assessment-filters and regex parameters. The merge-base info comes from
 * the base class. Both are passed to the same churn calculator the badge service uses. Nothing is
 * caught here: StorageException and ServiceException from any step propagate to the caller of
 * processCommitDelta.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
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

/**
 * Returns a delta of findings (i.e. currently added and deleted findings)
 * between both commits.
 */
@ASolmeRioService(id = MergeRequestFindingChurnService.SERVICE_NAME, type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. " + "Notation: <category>/<group>."
				+ "The group part is optional. If a category or group is given, all matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filters. All matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regexfilter. All matching findings will be included in the result.") })
@ASolmeRioServiceDoc(description = "A service which creates a findings delta (newly added or deleted findings and unchanged findings in modified code) for a given proposed merge. " + "Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a FindingDelta object containing the added/deleted findings.")
public class MergeRequestFindingChurnService extends DirectedCommitDeltaServiceBase {

	/** The name of this service. */
	static final String SERVICE_NAME = "finding-merge-request-churn";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit, CommitDescriptor targetCommit) throws StorageException, ServiceException {
		// Built from the query, so findings excluded by the request's category, group, assessment
		// or regex filters are left out of the delta. The badge service uses default settings
		// instead.
		FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);
		// The merge base decides which modified code counts as changed on the source side, as
		// described in the service doc.
		MergeBaseInfo mergeBaseInfo = getMergeBaseInfo();

		// The calculator gets both commits and the merge base, so the delta reflects the source
		// branch's own changes since the last common commit.
		FindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit, filterSettings, new FindingsCalculationInfo(getServiceInfo()), mergeBaseInfo);

		// The delta is returned as a whole, without reshaping, in the serialization format the
		// query asks for.
		return serializeObjectToHttp(delta, query);
	}

}
