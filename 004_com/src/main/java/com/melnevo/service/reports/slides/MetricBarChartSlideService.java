package com.melnevo.service.reports.slides;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to get a {@link MetricBarChartSlide} with default settings and the render service
 */
@Path("api/slides/")
public class MetricBarChartSlideService extends ApiBase {

	/**
	 * Returns default {@link MetricBarChartSlide}
	 */
	@GET
	@Path("metric-barchart-slide")
	@ARequiresNoPermission
	@Operation
			(tags = {SlideUtils.SLIDE_SERVICE_TAG, SlideUtils.REPORTING_SERVICE_TAG}, summary = "Returns a metric "
					+ "bar chart slide")
	public MetricBarChartSlide getMetricBarChartSlide() {
		// A default slide with no project data, so it can be served without permissions.
		return new MetricBarChartSlide();
	}

	/**
	 * Creates a {@link MetricBarChartSlide.MetricBarChartSlideResult} from the given {@link
	 * SlideRenderRequestContent} as POST request
	 *
	 * @param requestContent - containing all parameters needed
	 * @return a MetricBarChartSlideResult based on the given request content
	 */
	@POST
	@Path("metric-barchart-slide")
	@ARequiresNoPermission(description = SlideUtils.SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL)
	@Consumes("application/json")
	@Produces("application/json")
	@Operation
			(tags = {SlideUtils.SLIDE_SERVICE_TAG, SlideUtils.REPORTING_SERVICE_TAG}, summary = "Returns a "
					+ "MetricBarChartSlideResult based on the parameters of the request")
	public MetricBarChartSlide.MetricBarChartSlideResult createMetricBarChartResult(SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Permissions are not checked by the annotation but inside loadRenderData, once the
		// project is known from the request.
		return loadRenderData(requestContent);
	}

	/**
	 * Loads the data needed to render the metric bar chart for baseline and end date
	 *
	 * @param renderRequest - the parameters needed for retrieving the right data
	 * @return a MetricBarChartSlideResult for the current request
	 */
	private MetricBarChartSlide.MetricBarChartSlideResult loadRenderData(SlideRenderRequestContent<MetricBarChartSlide.MetricBarChartSlideParameters> renderRequest)
			throws StorageException, BadRequestException, UnauthorizedException {
		// The request may name an alias; it is resolved first so the permission check and storage
		// access use the real project id.
		String projectId = IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystemProvider())
									 .resolveAlias(renderRequest.getParameters().projectBranchPath.getProjectOrAlias());
		// Must run before any project data is read, since the endpoint itself requires no
		// permission.
		getPermissions().checkProjectPermission(projectId, EProjectPermission.VIEW);
		SchemaAwareStorageSystem projectStorage = getProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// An empty or missing path means the whole code root.
		UniformPath uniformPath = UniformPath.codeRoot();
		if (!StringUtils.isEmpty(renderRequest.getParameters().projectBranchPath.getPath())) {
			uniformPath = UniformPath.of(renderRequest.getParameters().projectBranchPath.getPath());
		}

		MetricDirectorySchema schema =
				ResourceServiceBase.getMetricDirectorySchema(uniformPath.toString(), projectStorage);
		List<String> metricNames = renderRequest.getParameters().metricNames;
		List<MetricDirectorySchemaEntry> relevantMetrics = loadAndAssertMetricsByName(schema, metricNames);
		String branch = renderRequest.getParameters().projectBranchPath.getBranch();
		// Thresholds are read from the branch head, not from the report's end date, so they
		// reflect the current configuration.
		MetricThresholdConfiguration thresholdConfiguration =
				MetricTableServiceUtils.loadThresholdConfiguration(projectId,
						renderRequest.getReportProfile().getThresholdProfileName(),
						HistoryAccessOption.readHead(branch),
						projectStorage, globalStorageSystem);

		// Assessments are evaluated at the report's end timestamp; getTimestampOrNow falls back to
		// the current time when no timestamp is set.
		HistoryAccessOption historyAccess =
				HistoryAccessOption.readTimestamp(branch, renderRequest.getReportProfile().getEndWithType().getTimestamp());
		MetricDirectoryIndex metricDirectoryIndex =
				projectStorage.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		Date evaluationDate = new Date(historyAccess.getTimestampOrNow());

		IStorageInfo projectAwareStorageInfo = createLocalStorageInfo(projectId,
				projectStorage,
				globalStorageSystem);
		MetricAssessmentComputation assessmentComputation =
				new MetricAssessmentComputation(
						renderRequest.getReportProfile().getThresholdProfileName(),
						evaluationDate,
						projectAwareStorageInfo, getLogger(), getUser());
		List<MetricBarChartSlide.SingleMetricResult> metricResults = new ArrayList<>();
		// Both the end and baseline values are loaded for every metric, each from the index at its
		// own timestamp.
		for (MetricDirectorySchemaEntry metric : relevantMetrics) {
			Double endValue = loadMetricValue(
					renderRequest.getReportProfile().getEndWithType().getTimestamp(),
					renderRequest.getParameters(),
					projectId,
					schema,
					metric);
			Double baselineValue = loadMetricValue(
					renderRequest.getReportProfile().getBaselineWithType().getTimestamp(),
					renderRequest.getParameters(),
					projectId,
					schema,
					metric);

			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(uniformPath.toString(),
					historyAccess,
					thresholdConfiguration,
					metric.getName(),
					assessmentComputation,
					getLogger()).orElse(null);

			// When the threshold configuration gives no assessment for the metric, a default
			// assessment derived from the index is used instead.
			if (metricAssessment == null) {
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(uniformPath.toString(), schema, metric.getName(),
						metricDirectoryIndex, evaluationDate);
			}

			metricResults.add(new MetricBarChartSlide.SingleMetricResult(metric.getName(), baselineValue, endValue,
					metricAssessment, metric.getValueType()));
		}

		// Results keep the order of the schema entries, not the order of the requested metric
		// names.
		return new MetricBarChartSlide.MetricBarChartSlideResult(renderRequest.getParameters().slideTitle,
				metricResults, renderRequest.getParameters().comments);
	}

	/**
	 * Gives the assessment computation a storage view bound to one project without going through
	 * the service's own lookups.
	 */
	private static IStorageInfo createLocalStorageInfo(String project,
													   SchemaAwareStorageSystem projectStorage,
													   SchemaAwareStorageSystem globalStorageSystem) {
		return new IStorageInfo() {
			public String getProjectName() {
				return project;
			}

			@Override
			public SchemaAwareStorageSystem getProjectStorageSystem() {
				return projectStorage;
			}

			public SchemaAwareStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}

	/**
	 * loads the schema entries for all metrics occurring with the metric names provided by the given report content
	 * and asserts that matches are found for all
	 *
	 * @param schema      used for the lookup
	 * @param metricNames names of the metrics found in requested
	 * @return a list of entries corresponding to the names in the given schema
	 */
	private static List<MetricDirectorySchemaEntry> loadAndAssertMetricsByName(MetricDirectorySchema schema,
																			   List<String> metricNames) {
		// Duplicate names in the request make the size check fail even when all of them exist: for
		// example, names [a, a] match one entry, and 2 differs from 1.
		List<MetricDirectorySchemaEntry> relevantMetrics =
				schema.getEntries().stream().filter(entry -> metricNames.contains(entry.getName()))
					  .collect(Collectors.toList());
		CCSMAssert.isTrue(metricNames
						.size() == relevantMetrics.size(), "Not all metrics were not found, missing: " + metricNames
				.stream()
				.filter(name -> schema.getEntries().stream()
									  .noneMatch(schemaEntry -> schemaEntry.getName().equals(name)))
				.collect(Collectors.toList()));
		return relevantMetrics;
	}

	/**
	 * load the value of a single metric
	 *
	 * @param timestamp   timestamp of the value that should be loaded
	 * @param parameters  the {@link MetricBarChartSlide.MetricBarChartSlideParameters} containing information about
	 *                    needed
	 *                    metrics and other data
	 * @param projectId   of the project to load metrics from
	 * @param schema      used to find the right position of the metric in the {@link MetricDirectoryIndex}
	 * @param metricEntry the metric to be loaded
	 * @return the loaded metric value, or 0 if there is no entry for the path
	 */
	private Double loadMetricValue(long timestamp,
								   MetricBarChartSlide.MetricBarChartSlideParameters parameters,
								   String projectId,
								   MetricDirectorySchema schema,
								   MetricDirectorySchemaEntry metricEntry)
			throws StorageException {
		// Both checks run for each metric and timestamp; a non-numeric metric aborts the whole
		// request.
		CCSMAssert.isNotEmpty(parameters.projectBranchPath.getBranch(), "No branch given");
		CCSMAssert.isTrue(metricEntry.getValueType() == EMetricValueType.NUMERIC, "Only support for numeric metrics.");

		int metricOffset = schema.getValuePosition(metricEntry.getName());
		MetricDirectoryIndex metricsIndex = getProjectStorageSystem(projectId)
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
						HistoryAccessOption.readTimestamp(parameters.projectBranchPath.getBranch(), timestamp));
		// The lookup uses the raw request path, not the code-root fallback used for the schema, so
		// an empty path may not find the root entry.
		MetricDirectoryEntry entry =
				metricsIndex.getValue(parameters.projectBranchPath.getPath());
		// A path with no entry at that time, for example before it existed, counts as 0 rather
		// than as missing.
		if (entry == null) {
			return 0.0;
		}
		// The cast relies on the numeric value-type check above.
		return (Double) entry.getValue(metricOffset);
	}

}
