/*
 * Serves an SVG badge showing the change in findings between a merge request's source and target
 * commits, and answers anonymous or failing requests with fixed badges instead of the normal one.
 * process turns away callers without a user, then hands the request to the inherited processing.
 * processCommitDelta receives the two commits and computes a FindingDelta against the merge base
 * info, then renders that delta into SVG. Failures in the computation or the rendering are logged
 * and answered with the error badge.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * A service that creates an SVG badge for the findings churn between the source and the target commit of a merge
 * request. Errors and anonymous access are answered with dedicated badges.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "finding-merge-request-badge.svg", type = ESolmeRioServiceType.WEB_UI, scopes = {
	ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description =
	"A service which creates badges for a findings delta, i.e. for its number of findings (newly added, "
		+ "unmodified, and deleted findings). Findings in modified code will only be reported if the modification "
		+ "happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class MergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The user check runs before the inherited processing, so anonymous requests never reach
		// the finding computation.
		if (info.getUser() == null) {
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		}
		try {
			return super.process(query);
		} catch (BadRequestException e) {
			// Only BadRequestException becomes an error badge here; other ServiceException and
			// StorageException types thrown by the inherited processing still propagate to the
			// caller.
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
											CommitDescriptor targetCommit) throws ServiceException {
		// Declared outside the try so the computed delta can be used by the separate rendering
		// step below.
		FindingDelta delta;
		try {
			// The calculation context is built from the service info of the current request.
			FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(getServiceInfo());
			// The inherited merge base info is passed to the calculator together with both
			// commits.
			MergeBaseInfo mergeParentInfo = getMergeBaseInfo();
			// Default FindingsFilterSettings are used, so no filter values are taken from the
			// query.
			delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(
				sourceCommit, targetCommit, new FindingsFilterSettings(), findingsCalculationContext, mergeParentInfo
			);
		} catch (StorageException | ServiceException e) {
			getLogger().error("Could not compute merge-request information for finding badge", e);
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
		// A separate try keeps the log messages for a failed computation and a failed rendering
		// apart.
		try {
			// The boolean flag is passed to FindingBadgeCreator unchanged; the badge is returned
			// with the SVG mime type.
			return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(delta, true).createBadge());
		} catch (InternalServiceException e) {
			getLogger().error("Could not create finding badge", e);
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}
}
