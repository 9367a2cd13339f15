/*
 * Combines one uniform path's metric values across several projects into a single map of metric
 * name to value. process builds three metric-name sets: absolute metrics, densities and
 * assessments. Each set starts from fixed base names plus any names given in the query.
 * getMetricsByProject then reads each metric per project from that project's metric directory
 * index. Absolute metrics are summed, densities are weighted by each project's share of Source
 * Lines of Code, and assessments are merged with Assessment.aggregate. The densities step reads
 * the summed Source Lines of Code from the result map, so it must run after the absolute step.
 */
package com.melnevo.service.metrics.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * JS http connector which returns table entries
 */
@ASolmeRioService(id = "cross-project-metric-aggregation", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which loads entries for tables in the metrics perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, Object>", description = "Returns, for the given uniform path, a map of metric name to metric value (Double or Assessment), depending on the type of metric.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "projects", description = "A list of metric names that will be evaluated and returned. If not set, ALL metrics of the schema are used.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "assessments", description = "A list of assessment metric names that will be evaluated and returned (e.g. Cyclomatic Complexity Assessment) .", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "densities", description = "A list of density metric names that will be evaluated and returned (e.g. Branch Coverage, or Finding Density Red).", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "absolute-metrics", description = "A list of metrics that should be treated as absolute metrics that should be aggregated by using simple addition (e.g. Number of Findings).", required = false) })
public class MultiProjectMetricAggregationService extends SolmeRioServiceBase {

	/**
	 * The query parameters under which the lists of metrics under consideration of
	 * this service is passed.
	 */
	public static final String CONSIDERED_PROJECTS_PARAMETER = "projects";
	public static final String ASSESSMENTS_PARAMETER = "assessments";
	public static final String DENSITIES_PARAMETER = "densities";
	public static final String ABSOLUTE_METRICS_PARAMETER = "absolute-metrics";

	// We always aggregate these:
	private static final Set<String> BASE_ASSESSMENTS = CollectionUtils.asHashSet("File Size Assessment",
			"Nesting Depth Assessment", "Method Length Assessment");
	// Combined across projects by weighting with Source Lines of Code, not by summing.
	private static final Set<String> BASE_DENSITY_METRICS = CollectionUtils.asHashSet("Clone Coverage",
			"Line Coverage", "Findings Density");
	// Source Lines of Code must stay in this set because aggregateDensities divides by its summed
	// value.
	private static final Set<String> BASE_ABSOLUTE_METRICS = CollectionUtils.asHashSet("Lines of Code",
			"Source Lines of Code");

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before any index is opened, so a request without "t" fails early.
		query.requireParameter("t");

		// Add the additionally requested metrics to the base metrics:
		Set<String> absoluteMetrics = new HashSet<>(BASE_ABSOLUTE_METRICS);
		// Each set is copied so that the addAll calls below never change the shared static base
		// sets.
		Set<String> densityMetrics = new HashSet<>(BASE_DENSITY_METRICS);
		Set<String> assessments = new HashSet<>(BASE_ASSESSMENTS);

		// Being sets, a name already among the base metrics is kept once. A name passed in two
		// parameters lands in two sets and is written twice into the result, and the later
		// aggregation step wins.
		absoluteMetrics.addAll(collectRelevantAbsoluteMetrics(query));
		densityMetrics.addAll(collectRelevantDensityMetrics(query));
		assessments.addAll(getAdditionalAssessmentMetrics(query));

		UniformPath uniformPath = query.getTargetAsUniformPath();

		// Get the metrics for each of the relevant projects:
		Map<String, Map<String, Object>> metricsByProject = getMetricsByProject(query, uniformPath,
				determineHistoryOption(query), absoluteMetrics, densityMetrics, assessments);

		Map<String, Object> aggregatedResultsByMetric = new HashMap<>();
		// Must come first, because aggregateDensities divides by the "Source Lines of Code" total
		// this call stores. In the other order that lookup would be null and unboxing it would
		// throw.
		aggregateAbsoluteMetrics(absoluteMetrics, metricsByProject, aggregatedResultsByMetric);
		aggregateDensities(densityMetrics, metricsByProject, aggregatedResultsByMetric);
		aggregateAssessments(assessments, metricsByProject, aggregatedResultsByMetric);

		return serializeObjectToHttp(aggregatedResultsByMetric, query);
	}

	private static void aggregateAbsoluteMetrics(Set<String> absoluteMetrics,
			Map<String, Map<String, Object>> metricsByProject, Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : absoluteMetrics) {
			double total = 0;
			for (Map.Entry<String, Map<String, Object>> entry : metricsByProject.entrySet()) {
				// Each value is unboxed as a Double. A project whose map holds null for the metric
				// throws NullPointerException.
				total += (Double) entry.getValue().get(metric);
			}
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	private static void aggregateDensities(Set<String> densityMetrics,
			Map<String, Map<String, Object>> metricsByProject, Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : densityMetrics) {
			double total = 0;
			for (Map.Entry<String, Map<String, Object>> entry : metricsByProject.entrySet()) {
				Map<String, Object> metrics = entry.getValue();
				// Weighted mean by code size. For example, project A has density 0.2 with 300 SLOC
				// and project B has 0.5 with 100 SLOC, for a total of 400: 0.2·0.75 + 0.5·0.25 =
				// 0.275. If the summed SLOC is 0, the double division yields NaN and so does the
				// result.
				total += (Double) metrics.get(metric)
						* ((Double) metrics.get("Source Lines of Code")
								/ (Double) aggregatedResultsByMetric.get("Source Lines of Code"));
			}
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	private static void aggregateAssessments(Set<String> assessments,
			Map<String, Map<String, Object>> metricsByProject, Map<String, Object> aggregatedResultsByMetric) {
		for (String metric : assessments) {
			List<Assessment> parts = new ArrayList<>();
			for (Map.Entry<String, Map<String, Object>> entry : metricsByProject.entrySet()) {
				// Holds one assessment per project, in the map's iteration order, before they are
				// merged into a single value.
				parts.add((Assessment) entry.getValue().get(metric));
			}
			Assessment total = Assessment.aggregate(parts);
			aggregatedResultsByMetric.put(metric, total);
		}
	}

	/**
	 * Get the metrics that were requested by the user, for all projects passed in
	 * the 'projects' parameter of the given query.
	 * 
	 * @param query the HTTP query performed by the user.
	 * @param uniformPath for which of the targeted uniform paths the metrics should be aggregated.
	 * @param historyAccessOption for the metrics request.
	 * @param absoluteMetrics a set of the absolute metrics to retrieve for each project.
	 * @param densityMetrics a set of the density metrics to retrieve for each project.
	 * @param assessments a set of the assessments to retrieve for each project.
	 * @return metricsByProject, which maps a map of the requested metrics to each project name.
	 * @throws StorageException
	 * @throws BadRequestException
	 */
	protected Map<String, Map<String, Object>> getMetricsByProject(HttpQuery query, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, Set<String> absoluteMetrics, Set<String> densityMetrics,
			Set<String> assessments) throws StorageException, BadRequestException {
		List<String> projectsToConsider = determineRelevantProjectNames(query);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		Map<String, Map<String, Object>> valuesByProject = new HashMap<>();
		// Results are keyed by the name as passed, not the resolved ID. A name listed twice
		// overwrites its own entry and counts once. Two aliases of the same project give two
		// entries and count that project twice.
		for (String projectIdOrAlias : projectsToConsider) {
			HashMap<String, Object> values = new HashMap<>();
			String projectId = projectIndex.resolveAlias(projectIdOrAlias);
			SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);

			// The schema is always read at the unbranched head, whatever history option was
			// requested. The directory values below use the requested option, so offsets come from
			// the current schema.
			MetricSchemaIndex metricsSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
					"metric-schema", HistoryAccessOption.readHeadUnbranched());
			MetricDirectorySchema schema = metricsSchemaIndex.getPublicSchema();

			MetricDirectoryIndex metricsDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
					"metrics-dir", historyAccessOption);
			
			MetricDirectoryEntry directoryEntry = metricsDirectoryIndex.getValue(uniformPath.toString());
			// A path missing from any one project rejects the whole request; no partial result is
			// returned.
			if (directoryEntry == null) {
				throw new BadRequestException(
						"Path '" + uniformPath + "' does not exist in project '" + projectIdOrAlias + "'");
			}
			// The union looks up each name once per project, even when it appears in more than one
			// set.
			for (String metricName : CollectionUtils.unionSet(absoluteMetrics, densityMetrics, assessments)) {
				int offset = schema.getValuePosition(metricName);
				// Returns either a Double or an Assessment, depending on the metric. The
				// aggregation methods cast to one of these according to which set the name came
				// from.
				Object value = directoryEntry.getValue(offset);
				values.put(metricName, value);
			}
			valuesByProject.put(projectIdOrAlias, values);
		}
		return valuesByProject;
	}

	private static List<String> determineRelevantProjectNames(HttpQuery query) throws BadRequestException {
		List<String> passedProjectNames = query.getStringListParameter(CONSIDERED_PROJECTS_PARAMETER);
		// Both a missing parameter and an empty list are rejected, so aggregation never runs over
		// zero projects.
		if (passedProjectNames == null || passedProjectNames.isEmpty()) {
			throw new BadRequestException(
					"Must provide at least one project, using the '" + CONSIDERED_PROJECTS_PARAMETER + "'");
		}
		return passedProjectNames;
	}

	private static List<String> getAdditionalAssessmentMetrics(HttpQuery query) {
		List<String> passedAssessmentNames = query.getStringListParameter(ASSESSMENTS_PARAMETER);
		// A missing parameter becomes an empty list so the caller's addAll needs no null check;
		// only the base assessments are then used.
		if (passedAssessmentNames != null) {
			return passedAssessmentNames;
		}
		return CollectionUtils.emptyList();
	}

	private static List<String> collectRelevantDensityMetrics(HttpQuery query) {
		// Null is mapped to an empty list, leaving only the base density metrics.
		List<String> passedDensityNames = query.getStringListParameter(DENSITIES_PARAMETER);
		if (passedDensityNames != null) {
			return passedDensityNames;
		}
		return CollectionUtils.emptyList();
	}

	private static List<String> collectRelevantAbsoluteMetrics(HttpQuery query) {
		// Reads the absolute-metrics parameter; without it, only the base absolute metrics are
		// aggregated.
		List<String> passedDensityNames = query.getStringListParameter(ABSOLUTE_METRICS_PARAMETER);
		if (passedDensityNames != null) {
			return passedDensityNames;
		}
		return CollectionUtils.emptyList();
	}

}
