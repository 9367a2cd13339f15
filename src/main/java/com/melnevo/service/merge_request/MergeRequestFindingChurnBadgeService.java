/*
 * Renders an SVG badge summarizing the finding churn of a proposed merge from the source commit
 * into the target commit. The delta is computed with the merge-request churn calculator, using
 * unfiltered settings and the merge-base info supplied by the base class. It is then passed to one
 * shared badge creator. Computing the delta and drawing the badge are guarded separately. A
 * failure in either step is logged and answered with the error badge, so these failures still
 * produce an SVG response rather than a failed request.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import java.io.IOException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service for building findings badges.
 */
@ASolmeRioService(id = "finding-merge-request-badge.svg", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings). Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class MergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	/** Creator for the badge. */
	private static final FindingBadgeCreator FINDING_BADGE_CREATOR = new FindingBadgeCreator(true);

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit, CommitDescriptor targetCommit) throws ServiceException {
		// Declared outside the first try so the delta computed there stays visible to the second
		// try, which draws the badge.
		FindingDelta delta;
		try {
			// Wraps this request's service info as the context the calculator needs for reading
			// findings.
			FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(getServiceInfo());
			MergeBaseInfo mergeParentInfo = getMergeBaseInfo();
			// The filter settings are built without the query, unlike in the JSON churn service.
			// Request parameters therefore do not narrow the findings counted in the badge.
			delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit, new FindingsFilterSettings(), findingsCalculationContext, mergeParentInfo);
		} catch (Exception e) {
			// Any exception from gathering the inputs or computing the delta, including one from
			// getMergeBaseInfo, leads to the error badge instead of an error status.
			getLogger().error("Could not compute merge-request information for finding badge", e);
			return new HttpResult(EMimeType.SVG, BadgeCreatorBase.readErrorBadge());
		}

		// A separate guard, so an IOException while rendering is logged with its own message. The
		// badge creator is static and shared by all requests.
		try {
			return new HttpResult(EMimeType.SVG, FINDING_BADGE_CREATOR.createBadge(delta));
		} catch (IOException e) {
			getLogger().error("Could not create finding badge", e);
			return new HttpResult(EMimeType.SVG, BadgeCreatorBase.readErrorBadge());
		}
	}
}
