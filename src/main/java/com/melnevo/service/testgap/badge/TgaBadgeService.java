/*
 * Answers a project-scoped GET request with an SVG badge that shows the test gap percentage for
 * the requested path or issue. It overrides the query hook of CrossAnnotationServiceBase. The
 * query is parsed into an ITgaRequest, which fetches and assesses the method data.
 * TgaAggregationUtils then reduces that data to one ratio and to a count per test gap state. The
 * ratio becomes the badge text, the counts become its tooltip, and BadgeCreator renders the
 * result.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.ITgaRequest;

import java.awt.Color;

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
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "tga-badge.svg", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates the TGA percentage for the path after the slash or the given issue ID and returns the value as an svg badge. This badge contains no javascript and can be "
		+ "integrated to merge/pull requests. The TGA percentage is the percentage of methods that were changed or added in the given issue/path but were not tested.")
// @formatter:off
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG-Badge", description = "Test Gap percentage badge. Returns a serialized error string if one of the referenced "
		+ "cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid issue ID, information about all methods changed in the context of this issue ID will be returned. In this case, the baseline parameter is ignored (the baseline is determined automatically for the issue instead). If the special value [no-issue] is given, instead all methods that were changed in commits without an issue link between the baseline and end date are returned."),
})
// @formatter:on
public class TgaBadgeService extends CrossAnnotationServiceBase {

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		// All parsing of the query happens inside ITgaRequest, and this method only uses the
		// resulting request. A StorageException from fetching the data is not caught here and
		// propagates to the caller.
		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());
		AssessedTgaData assessedData = request.fetchAndAssessData();

		// The executionOnly flag is passed on because that mode disregards code changes, so the
		// ratio may be based on execution alone rather than on changed methods.
		double tgaRatio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData);
		CounterSet<ETestGapState> tgaStates = TgaAggregationUtils.countStates(assessedData);

		// The tooltip starts empty, so a request with no counted states gets an empty tooltip.
		// Each state then adds one line of the form "-<short description>: <count>" followed by
		// the platform line separator; a state counted 3 times gives a line ending in ": 3".
		String tooltip = "";
		for (ETestGapState state : tgaStates.getKeys()) {
			tooltip += "-" + state.getShortDescription() + ": " + tgaStates.getValue(state) + StringUtils.LINE_SEPARATOR;
		}

		BadgeData badgeData = new BadgeData();
		badgeData.appendTitle("Test Gap", request.toString());
		// The badge has a single segment holding the ratio formatted as a percentage and the
		// per-state tooltip. Its colour is always gray, whatever the ratio.
		badgeData.appendSegment(StringUtils.formatAsPercentage(tgaRatio), tooltip,
				ColorUtils.toHtmlString(Color.GRAY));

		// The badge is returned as SVG markup with the SVG MIME type, so clients can embed it as
		// an image.
		return new HttpResult(EMimeType.SVG, new BadgeCreator().createBadge(badgeData));
	}
}
