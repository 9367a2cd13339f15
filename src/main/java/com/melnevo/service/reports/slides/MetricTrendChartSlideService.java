/*
 * Provides the metric trend chart slide by supplying request parameters to the shared trend chart
 * logic of the base class through overridden accessors. The POST endpoint stores its request in an
 * instance field and then calls loadRenderData, and every accessor reads that field. The field
 * holds only the most recently stored request. The GET endpoint returns an empty template.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide.MetricTrendChartSlideParameters;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide.TrendChartSlideResult;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideComment;
import com.melnevo.index.quality_report.slides.TrendChartMetric;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service offering for the MetricTrendChartSlide. */
@Path("api/slides/")
public class MetricTrendChartSlideService extends TrendChartSlideServiceBase {
	/** Caches the request content temporarily, it is overwritten in every request to the metric-trend-chart service. */
	private SlideRenderRequestContent<MetricTrendChartSlideParameters> requestContent;

	/** Returns template parameters for "MetricTrendChartSlide". */
	@GET
	@Path("metric-trend-chart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric trend chart slide", tags = {"Slides", "Reporting"})
	public MetricTrendChartSlide getMetricTrendChartSlide() {
		return new MetricTrendChartSlide();
	}

	/** Returns a {@link TrendChartSlideResult} based on the parameters of the request. */
	@POST
	@Path("metric-trend-chart-slide")
	@RequiresNoPermission(description = ReportUtils.SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL)
	@Operation(summary = "Returns a TrendChartSlideResult based on the parameters of the request", tags = {"Slides",
			"Reporting"})
	public TrendChartSlideResult createMetricTrendChartResult(
			SlideRenderRequestContent<MetricTrendChartSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Stored first so that the accessors have a request to read. Before any POST the field is
		// null and they would throw a NullPointerException.
		this.requestContent = requestContent;
		return loadRenderData(requestContent);
	}

	@Override
	protected String getSlideTitle() {
		// Like the accessors below, this reads the cached request rather than taking a parameter.
		return requestContent.getParameters().getSlideTitle();
	}

	@Override
	protected List<String> getMetricNames() {
		return requestContent.getParameters().getMetricNames();
	}

	@Override
	protected String getMetricColor(String metricName) {
		// Looks up the slide metric with the given name and returns its color. If names repeat,
		// the first match wins: for [(a, red), (a, blue)], "a" gives red.
		List<TrendChartMetric> slideMetrics = requestContent.getParameters().getSlideMetrics();
		int index = CollectionUtils.indexOfFirstMatch(slideMetrics,
				slideMetric -> slideMetric.getName().equals(metricName));
		// A metric name with no slide metric entry yields a null color.
		if (index == -1) {
			return null;
		}
		return slideMetrics.get(index).getColor();
	}

	@Override
	protected ProjectBranchPath getProjectBranchPath() {
		// Identifies the project, branch and path whose data the chart covers.
		return requestContent.getParameters().getProjectBranchPath();
	}

	@Override
	protected List<SlideComment> getSlideComments() {
		// Comments come straight from the request parameters, unchanged.
		return requestContent.getParameters().getComments();
	}
}
