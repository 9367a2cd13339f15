/*
 * Serves the assessment trend chart slide: a GET returns a default slide definition, and a POST
 * stores the request in an instance field before handing it to the inherited loadRenderData. The
 * overridden hooks (title, comments, project branch path, metric names, metric color) all read
 * from that stored request. They therefore only return data once the POST handler has set the
 * field. The trend covers a single series, named by the assessment name in the request parameters.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideComment;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Service for a trend chart of assessment scores
 */
@Path("api/slides/")
public class AssessmentTrendChartSlideService extends TrendChartSlideServiceBase {

	/**
	 * Set by the POST handler and read by every overridden hook below; it is null until a POST has
	 * set it.
	 */
	private SlideRenderRequestContent<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters> requestContent;

	/**
	 * returns a default assessment trend chart slide
	 */
	@GET
	@Path("assessment-trend-chart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric trend chart slide", tags = { "Slides", "Reporting" })
	public AssessmentTrendChartSlide getAssessmentTrendChartSlide() {
		return new AssessmentTrendChartSlide();
	}

	/**
	 * Returns a TrendChartSlideResult based on the parameters of the request. These results then can be used to render
	 * an assessment trend chart in a template engine
	 */
	@POST
	@Path("assessment-trend-chart-slide")
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are part of this report. Therefore, permissions for specific projects have to be checked manually")
	@Operation(summary = "Returns a TrendChartSlideResult based on the parameters of the request", tags = {
			"Slides", "Reporting" })
	public MetricTrendChartSlide.TrendChartSlideResult createAssessmentTrendChartResult(
			SlideRenderRequestContent<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Stored before loadRenderData so that the hooks below, which dereference this field, see
		// this request rather than null.
		this.requestContent = requestContent;
		return loadRenderData(requestContent);
	}

	/** {@inheritDoc} */
	@Override
	protected String getSlideTitle() {
		return requestContent.getParameters().getSlideTitle();
	}

	/** {@inheritDoc} */
	@Override
	protected List<SlideComment> getSlideComments() {
		return requestContent.getParameters().getComments();
	}

	/** {@inheritDoc} */
	@Override
	protected ProjectBranchPath getProjectBranchPath() {
		return requestContent.getParameters().getProjectBranchPath();
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getMetricNames() {
		// Wraps the single assessment name in a one-element list, so the chart is built for
		// exactly one series.
		return Collections.singletonList(requestContent.getParameters().getAssessmentName());
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricColor(String metricName) {
		// No explicit color is given for any metric name.
		return null;
	}
}
