/*
 * Renders the findings churn of an issue as an SVG badge. process returns the unauthorized badge
 * before any other work when the request has no user, and maps an unknown issue to its own badge.
 * createResult copies the churn list's three counts into a FindingDelta and renders it with zero
 * categories still shown. A failure while building the badge is logged and returned as the failure
 * result instead of being thrown.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.findings.FindingChurnByIssueServiceBase;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.NoSuchIssueException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns svg badges showing the findings churn of the issue given in the query target.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "issue-finding-badge.svg/", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "For the issue id form the query target returns the findings badge for the given issue.", returnValue = "image/svg+xml")
public class IssueFindingBadgeService extends FindingChurnByIssueServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This check runs before delegating, so an anonymous request gets the unauthorized badge
		// without the issue being looked up.
		if (info.getUser() == null) {
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		}

		try {
			return super.process(query);
		} catch (NoSuchIssueException exception) {
			// Only a missing issue is mapped to a badge; other service or storage exceptions still
			// propagate.
			return BadgeCreatorBase.createUnknownIssueBadgeResponse();
		}
	}

	/**
	 * Creates an svg badge showing the number of added, unmodified and removed findings associated with the issue found
	 * in the query target.
	 */
	@Override
	protected HttpResult createResult(FindingChurnList issueFindingChurn, HttpQuery query) {
		// Added, in-changed-code and removed counts map in this order onto the delta's three
		// categories, which are the badge's added, unmodified and removed segments.
		FindingDelta delta = new FindingDelta(issueFindingChurn.getAddedFindings(),
				issueFindingChurn.getFindingsInChangedCode(), issueFindingChurn.getRemovedFindings());
		try {
			// Passing true keeps every segment even when its count is 0, so the gray template is
			// never chosen here. For example, counts 0, 0, 0 give three segments that each show 0.
			return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(delta, true).createBadge());
		} catch (InternalServiceException e) {
			// The exception is logged and swallowed, so the caller receives the failure result
			// rather than an InternalServiceException.
			getLogger().error("Badge creation failed.", e);
			return createFailureResult();
		}
	}

}
