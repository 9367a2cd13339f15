/*
 * Serves an SVG findings-churn badge for one issue. createResult receives the issue's finding
 * churn, repackages its added, in-changed-code and removed findings as a FindingDelta, and renders
 * it with FindingBadgeCreator. Unlike the path-based badge, zero segments stay visible. Failures
 * degrade first to the shared error badge and then to the generic failure result.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.findings.FindingChurnByIssueServiceBase;

import java.io.IOException;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns a findings churn badge for the given issue id.
 */
@ASolmeRioService(id = "issue-finding-badge.svg/", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description =
		"For the issue id form the query target returns the findings badge for the given issue.", returnValue =
		"image/svg+xml")
public class IssueFindingBadgeService extends FindingChurnByIssueServiceBase {

	@Override
	protected HttpResult createResult(FindingChurnList issueFindingChurn, HttpQuery query) {
		// Wrapping the churn in a FindingDelta lets the same delta-based creator constructor serve
		// both badge services.
		FindingDelta delta = new FindingDelta(issueFindingChurn.getAddedFindings(),
				issueFindingChurn.getFindingsInChangedCode(), issueFindingChurn.getRemovedFindings());
		try {
			// Passing true keeps zero-valued segments. An issue with no finding churn therefore
			// shows all three segments with 0 instead of the gray badge.
			return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(delta, true).createBadge());
		} catch (IOException e) {
			getLogger().error("Finding badge could not be created", e);
			try {
				// Falls back to the shared error badge. If even that cannot be read, the error is
				// logged and the generic failure result is returned rather than rethrowing.
				return new HttpResult(EMimeType.SVG, BadgeCreatorBase.readErrorBadge());
			} catch (InternalServiceException e1) {
				getLogger().error("Error badge could not be read", e1);
				return createFailureResult();
			}
		}
	}
}
