/*
 * Builds a bar chart slide that shows, for each requested metric, its value at the report
 * baseline, its value at the report end, and an assessment. The GET endpoint returns an empty
 * slide template. The POST endpoint resolves the project and checks view permission. It then reads
 * the metric schema and fails unless every requested name is in it. Next it loads the threshold
 * configuration and builds one result per metric. Metric values come from the "metrics-dir" index
 * opened at each timestamp, while assessments use the index state at the report end.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide.MetricBarChartSlideParameters;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide.MetricBarChartSlideResult;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide.SingleMetricResult;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A service for the {@link MetricBarChartSlide}. */
@Path("api/slides/")
public class MetricBarChartSlideService extends SlideServiceBase {

	/** Returns template parameters for "MetricBarChartSlide". */
	@GET
	@Path("metric-barchart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = {"Slides", "Reporting"})
	public MetricBarChartSlide getMetricBarChartSlide() {
		return new MetricBarChartSlide();
	}

	/** Returns a {@link MetricBarChartSlideResult} based on the parameters of the request. */
	@POST
	@Path("metric-barchart-slide")
	@RequiresNoPermission(description = ReportUtils.SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL)
	@Operation(summary = "Returns a MetricBarChartSlideResult based on the parameters of the request", tags = {
			"Slides", "Reporting"})
	public MetricBarChartSlideResult createMetricBarChartResult(
			SlideRenderRequestContent<MetricBarChartSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {
		return loadRenderData(requestContent);
	}

	private MetricBarChartSlideResult loadRenderData(
			SlideRenderRequestContent<MetricBarChartSlideParameters> renderRequest)
			throws StorageException, BadRequestException, UnauthorizedException {
		// Resolution throws BadRequestException for an unknown project and UnauthorizedException
		// without VIEW permission. The endpoint itself requires no permission, so this call is
		// where access is enforced, and it runs before any storage is read.
		String projectId = resolveProjectAndReturnId(renderRequest.getParameters().getProjectBranchPath());
		// An empty path in the request maps to the code root, so the slide then covers the whole
		// project.
		UniformPath uniformPath = ReportUtils.determineUniformPath(renderRequest.getParameters().getProjectBranchPath());
		IStorageInfo projectAwareStorageInfo = getLocalStorageInfo(projectId);

		// Load and validate metrics
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath.toString(),
				projectAwareStorageInfo.getProjectStorageSystem());
		List<String> metricNames = renderRequest.getParameters().getMetricNames();
		// Fails with an assertion unless each requested name matches a schema entry.
		List<MetricDirectorySchemaEntry> relevantMetrics = loadAndAssertMetricsByName(schema, metricNames);

		// A null branch in the request falls back to the project's default branch name.
		// loadMetricValue later asserts that the branch is not empty.
		String branch = ReportUtils
				.determineBranch(projectAwareStorageInfo, renderRequest.getParameters().getProjectBranchPath());

		// Load threshold configuration
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				projectId, renderRequest.getReportProfile().getThresholdProfileName(),
				HistoryAccessOption.readHead(branch), projectAwareStorageInfo.getProjectStorageSystem(),
				projectAwareStorageInfo.getGlobalStorageSystem());

		// Determine time frame from baseline to report end
		long baselineTimestamp = renderRequest.getReportProfile().getBaselineWithType().getTimestamp();
		long reportEndTimestamp = renderRequest.getReportProfile().getEndWithType().getTimestamp();
		// Shared by the threshold lookup, the assessment index and the evaluation date, so all
		// assessments reflect the report end rather than the baseline.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branch, reportEndTimestamp);
		MetricDirectoryIndex metricDirectoryIndex = projectAwareStorageInfo.getProjectStorageSystem()
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		// Assessments are evaluated at the point in time this history access option refers to.
		Date evaluationDate = new Date(historyAccess.getTimestampOrNow());
		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(
				renderRequest.getReportProfile().getThresholdProfileName(), evaluationDate,
				projectAwareStorageInfo, getLogger(), getUser());

		// Produce results
		List<SingleMetricResult> metricResults = collectMetricResults(baselineTimestamp, reportEndTimestamp, projectId,
				uniformPath, schema, relevantMetrics, branch, thresholdConfiguration, historyAccess,
				metricDirectoryIndex, evaluationDate, assessmentComputation);

		return new MetricBarChartSlideResult(renderRequest.getParameters().getSlideTitle(), metricResults,
				renderRequest.getParameters().getComments());
	}

	@Nonnull
	private List<SingleMetricResult> collectMetricResults(long baselineTimestamp, long reportEndTimestamp,
			String projectId, UniformPath uniformPath, MetricDirectorySchema schema,
			List<MetricDirectorySchemaEntry> relevantMetrics, String branch,
			MetricThresholdConfiguration thresholdConfiguration, HistoryAccessOption historyAccess,
			MetricDirectoryIndex metricDirectoryIndex, Date evaluationDate,
			MetricAssessmentComputation assessmentComputation) throws StorageException, BadRequestException {
		List<SingleMetricResult> metricResults = new ArrayList<>();
		for (MetricDirectorySchemaEntry metric : relevantMetrics) {
			// Each call opens the index again at its own timestamp, so every metric costs two
			// index opens. A side is null when the path has no entry at that time.
			MetricValueBase<?> endValue = loadMetricValue(reportEndTimestamp, projectId, branch, schema, metric,
					uniformPath);
			MetricValueBase<?> baselineValue = loadMetricValue(baselineTimestamp, projectId, branch, schema, metric,
					uniformPath);

			// An assessment derived from the threshold configuration takes priority. An empty
			// Optional becomes null so that the fallback below can run.
			MetricAssessment metricAssessment = MetricTableServiceUtils
					.getMetricAssessmentFromThresholdConfiguration(uniformPath.toString(), historyAccess,
							thresholdConfiguration, metric.getName(), assessmentComputation, getLogger())
					.orElse(null);

			// Without a matching threshold, a default assessment is computed from the schema and
			// the report-end index.
			if (metricAssessment == null) {
				metricAssessment = MetricTableServiceUtils
						.getDefaultMetricAssessment(uniformPath.toString(), schema, metric.getName(),
								metricDirectoryIndex, evaluationDate);
			}
			// Results follow the order of relevantMetrics, which is schema order, not the order of
			// the requested names.
			metricResults.add(
					new SingleMetricResult(metric.getName(), baselineValue, endValue, metricAssessment));
		}
		return metricResults;
	}

	private static List<MetricDirectorySchemaEntry> loadAndAssertMetricsByName(MetricDirectorySchema schema,
			List<String> metricNames) {
		// The stream keeps schema order and drops schema entries that were not requested.
		List<MetricDirectorySchemaEntry> relevantMetrics = schema.getEntries().stream()
				.filter(entry -> metricNames.contains(entry.getName())).collect(Collectors.toList());
		// The check compares counts, so duplicate requested names fail it even when all exist. For
		// example, names [a, a] against a schema holding "a" once give 1 match, so 2 != 1, and the
		// reported missing list is empty.
		CCSMAssert.isTrue(metricNames.size() == relevantMetrics.size(),
				"Not all metrics were not found, missing: " + metricNames.stream()
						.filter(name -> schema.getEntries().stream()
								.noneMatch(schemaEntry -> schemaEntry.getName().equals(name)))
						.collect(Collectors.toList()));
		return relevantMetrics;
	}

	/** Loads the metric value for the given file. */
	@Nullable
	private MetricValueBase<?> loadMetricValue(long timestamp, String projectId, @Nonnull String resolvedBranch,
			MetricDirectorySchema schema, MetricDirectorySchemaEntry metricEntry,
			UniformPath uniformPath) throws StorageException {
		// The branch must already be resolved; a null or empty value trips this assertion.
		CCSMAssert.isNotEmpty(resolvedBranch, "No branch given");
		CCSMAssert.isTrue(
				metricEntry.getValueType() == EMetricValueType.NUMERIC
						|| metricEntry.getValueType() == EMetricValueType.ASSESSMENT,
				"Only numeric or assessment metrics are supported.");

		// Position of this metric's value within each directory entry's raw value array.
		int metricOffset = schema.getValuePosition(metricEntry.getName());
		MetricDirectoryIndex metricsIndex = getProjectStorageSystem(projectId).openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", HistoryAccessOption.readTimestamp(resolvedBranch, timestamp));

		// Entries are keyed by the uniform path string; a path unknown at this timestamp yields
		// null instead of a value.
		MetricDirectoryEntry entry = metricsIndex.getValue(uniformPath.toString());
		if (entry == null) {
			return null;
		}
		// The raw value at the metric's position is wrapped according to the schema entry's type,
		// which is restricted above to numeric or assessment.
		return MetricValueBase.createWithRawValue(metricEntry, entry.getValue(metricOffset));
	}

}
