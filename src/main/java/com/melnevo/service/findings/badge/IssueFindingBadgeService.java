/*
 * Renders the finding badge for a single issue. createResult receives the issue's finding churn,
 * copies its added, changed-code and removed findings into a FindingDelta, and draws it with a
 * creator that keeps zero counts. Errors degrade in steps: a failed badge falls back to the shared
 * error badge, and if that cannot be read, the base class's failure result is returned.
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
 * Returns a badge for the number of findings for an issue.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI, id = "issue-finding-badge.svg/")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
		description = "For the issue id form the query target returns the findings badge for the given issue.",
		returnValue = "image/svg+xml")
public class IssueFindingBadgeService extends FindingChurnByIssueServiceBase {

	/**
	 * True keeps all three segments even at zero, so an issue badge never switches to the gray
	 * template.
	 */
	private static final FindingBadgeCreator FINDING_BADGE_CREATOR = new FindingBadgeCreator(true);

	@Override
	protected HttpResult createResult(FindingChurnList issueFindingChurn, HttpQuery query) {
		FindingDelta delta = FindingDelta.createWithoutSummary(issueFindingChurn.getAddedFindings(),
				issueFindingChurn.getFindingsInChangedCode(), issueFindingChurn.getRemovedFindings());
		try {
			return new HttpResult(EMimeType.SVG, FINDING_BADGE_CREATOR.createBadge(delta));
		} catch (IOException e) {
			// The IOException is logged instead of rethrown, so the client still receives an SVG
			// image.
			getLogger().error("Finding badge could not be created", e);
			try {
				return new HttpResult(EMimeType.SVG, BadgeCreatorBase.readErrorBadge());
			} catch (InternalServiceException e1) {
				// Reached only when the error badge itself cannot be read; createFailureResult is
				// the last fallback.
				getLogger().error("Error badge could not be read", e1);
				return createFailureResult();
			}
		}
	}

}
