/*
 * Serves a project-scoped SVG badge that shows the test gap percentage for an issue or a path.
 * process first answers with a prebuilt badge if there is no user or if a single issue ID is
 * unknown to the issue history index. It then delegates to the base process, which checks read
 * access to the cross-annotation projects. That check leads either to processCrossAnnotationQuery
 * or to getResultForUserWithInsufficientRights. A BadRequestException raised during the delegation
 * becomes an error badge, so the caller always gets an SVG here.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.ITgaRequest;

import java.awt.Color;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that provides a TGA percentage badge for a path or an issue in a Melnevo project.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "tga-badge.svg", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates the TGA percentage for the path after the slash or the given issue ID " +
		"and returns the value as an svg badge. This badge contains no javascript and can be integrated to " +
		"merge/pull requests. The TGA percentage is the percentage of methods that were changed or added in the " +
		"given issue/path but were not tested.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG-Badge", description = "Test Gap percentage " +
		"badge. Returns a serialized error string if one of the referenced cross-annotation projects is not " +
		"accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (" +
				"inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service " +
				"disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. " +
				"Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test " +
				"coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. " +
				"Specifies further Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid " +
				"issue ID, information about all methods changed in the context of this issue ID will be returned. " +
				"In this case, the baseline parameter is ignored (the baseline is determined automatically for the " +
				"issue instead). " +
				"If the special value [no-issue] is given, instead all methods that were changed in commits without " +
				"an issue link between the baseline and end date are returned."),
})
public class TgaBadgeService extends CrossAnnotationServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// No user means an unauthorized badge, returned before any index is opened or any
		// parameter is parsed.
		if (info.getUser() == null) {
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		}

		String issueId = query.getStringParameter("issueId");
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// A null issueId means a path request, and "[no-issue]" selects commits without an issue
		// link. Neither names a real issue, so only other values are looked up in the index.
		boolean isSingleIssueRequest = issueId != null && !issueId.equals("[no-issue]");
		if (isSingleIssueRequest && issueHistoryIndex.getById(issueId) == null) {
			return BadgeCreatorBase.createUnknownIssueBadgeResponse();
		}

		// The base class parses the coverage source options, and that parsing can throw
		// BadRequestException. Catching it here turns malformed parameters into an error badge
		// instead of a failed request.
		try {
			return super.process(query);
		} catch (BadRequestException badRequestException) {
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());

		// The request is built from the query and the service info, then fetches and assesses the
		// methods. Both the ratio and the per-state counts come from this one assessment.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The executionOnly flag is passed along so the ratio matches the request mode, where code
		// changes are disregarded.
		double tgaRatio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData);
		CounterSet<ETestGapState> tgaStates = TgaAggregationUtils.countStates(assessedData);

		// The tooltip has one line per state that occurs, for example "-<short description>: 3"
		// followed by a line separator. With no counted states it stays empty.
		String tooltip = "";
		for (ETestGapState state : tgaStates.getKeys()) {
			tooltip += "-" + state.getShortDescription() + ": " + tgaStates.getValue(state) + StringUtils.LINE_SEPARATOR;
		}

		BadgeData badgeData = new BadgeData();
		// The title's second part is the request's own string form.
		badgeData.appendTitle("Test Gap", request.toString());
		// The segment is always gray, whatever the ratio is.
		badgeData.appendSegment(StringUtils.formatAsPercentage(tgaRatio), tooltip,
				ColorUtils.toHtmlString(Color.GRAY));

		return new HttpResult(EMimeType.SVG, new BadgeCreator().createBadge(badgeData));
	}

	@Override
	protected HttpResult getResultForUserWithInsufficientRights(HttpQuery query,
																List<String> projectsTheUserIsNotAllowedToAccess) {
		// If the insufficient-rights badge cannot be built, the InternalServiceException is
		// caught. The base class's 403 response, which lists the inaccessible projects, is used
		// instead.
		try {
			return BadgeCreatorBase.createInsufficientRightsBadgeResponse();
		} catch (InternalServiceException e) {
			return super.getResultForUserWithInsufficientRights(query, projectsTheUserIsNotAllowedToAccess);
		}
	}
}
