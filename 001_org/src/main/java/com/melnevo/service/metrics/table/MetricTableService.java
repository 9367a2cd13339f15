package com.melnevo.service.metrics.table;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ReadCacheEnabled;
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
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Gathers metrics for each children of a specified combined element, according to the metric
 * assessment specified via a threshold configuration.
 * <p>
 * Note: this service will only compute {@link MetricAssessment}s for these
 * metrics that are either specified in the metric assessment or recorded in the
 * metric index. Hence, do always save all required metrics in an index.
 * </p>
 */
@ReadCacheEnabled
@ASolmeRioService(id = "metric-table", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which loads entries for tables in the metrics perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>", description = "Returns a list of MetricTableEntries for the given uniform path and its children.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.CONSIDERED_METRICS_PARAMETER, description = "A list of metric names that will evaluated and returned. If not set, ALL metrics of the schema are used.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.LIMIT_TO_PROFILE_PARAMETER, description = "If set to 'true', only metrics that are in the used threshold profile are returned.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName", description = "The name of the metric threshold configuration to use.", required = true)
})
public class MetricTableService extends ResourceServiceBase {

	/** Parameter for the names of the metrics to evaluate. */
	public static final String CONSIDERED_METRICS_PARAMETER = "metrics";

	/**
	 * If the value of this parameter is set to <code>true</code>, only values
	 * which are defined by the threshold configuration will be returned.
	 */
	public static final String LIMIT_TO_PROFILE_PARAMETER = "limit-to-profile";

	/** The considered date of the metric table. */
	private Date evaluationDate;

	/** Used for requesting computation of metric assessments */
	private MetricAssessmentComputation assessmentComputation;

	// This field and the evaluation state above are set on every call of computeMetricTable and
	// read by the per-path helpers. Those helpers must therefore only run after that setup, within
	// the same call.
	private MetricDirectoryIndex metricDirectoryIndex;

	/** Query parameter */
	private boolean limitMetricsToThresholdProfile = false;

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive)
			throws ServiceException, StorageException {
		// Serializes every entry, including the root path and its sub paths, with no single-path
		// filtering.
		return serializeObjectToHttp(computeMetricTable(query, uniformPath, historyAccessOption), query);
	}

	/**
	 * Computes the metric table for the provided query parameters.
	 *
	 * @param query             the all query parameters
	 * @param uniformPath       the uniform path to compute the table for
	 * @param historyAccessOption points to the history revision to compute the table in
	 * @return the metric table
	 */
	protected List<MetricTableEntry> computeMetricTable(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption) throws BadRequestException, StorageException {
		// Throws a bad request if configurationName is missing, before any configuration is
		// loaded.
		String thresholdConfigurationName = getThresholdConfigName(query);
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils
				.loadThresholdConfiguration(info.getProjectName(), thresholdConfigurationName, historyAccessOption,
						getProjectStorageSystem(), getGlobalStorageSystem());

		// One timestamp is shared by all assessments of this table, so every row is evaluated at
		// the same instant.
		evaluationDate = DateUtils.getNow();
		// Stored in a field because createMetricTableEntry reads it for every path and metric.
		limitMetricsToThresholdProfile = query.getBooleanParameter(LIMIT_TO_PROFILE_PARAMETER);
		// The first descriptor is the requested path itself; createEntriesForPaths depends on this
		// order and treats index 0 as the root.
		List<SinglePathDescriptor> pathDescriptors = MetricTableServiceUtils
				.collectAllSubPaths(uniformPath, historyAccessOption, getProjectStorageSystem());
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// This must be created before createEntriesForPaths runs, since every threshold lookup
		// uses it.
		assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName, evaluationDate, getServiceInfo(), getUser());
		metricDirectoryIndex = openMetricDirectoryIndex(uniformPath, historyAccessOption);

		return createEntriesForPaths(pathDescriptors, historyAccessOption, thresholdConfiguration, schema,
				determineRelevantMetricNames(schema, query));
	}

	private List<MetricTableEntry> createEntriesForPaths(List<SinglePathDescriptor> pathDescriptors,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectorySchema schema, List<String> metricNames) throws StorageException, BadRequestException {
		List<MetricTableEntry> result = new ArrayList<>();
		// The result keeps the order of the path descriptors, one entry per descriptor, with the
		// root first.
		for (int i = 0; i < pathDescriptors.size(); i++) {
			SinglePathDescriptor pathDescriptor = pathDescriptors.get(i);
			MetricTableEntry tableEntry;
			/*
			 * For the root path, it is possible that no architectures are available.
			 * In this case, we must not try to create metric assessments.
			 */
			if (i == 0) {
				tableEntry = createRootMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames,
						thresholdConfiguration);
			} else {
				tableEntry = createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames,
						thresholdConfiguration);
			}
			result.add(tableEntry);
		}
		return result;
	}

	private static String getThresholdConfigName(HttpQuery query) throws BadRequestException {
		query.requireParameter("configurationName");
		return query.getStringParameter("configurationName");
	}

	// An explicit, non-empty metrics list wins and is used as passed, with its order and
	// duplicates. Otherwise every metric name in the schema is used.
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema, HttpQuery query) {
		List<String> passedMetricNames = query.getStringListParameter(CONSIDERED_METRICS_PARAMETER);
		if (passedMetricNames != null && !passedMetricNames.isEmpty()) {
			return passedMetricNames;
		}
		return CollectionUtils.map(schema.getEntries(), MetricDirectorySchemaEntry::getName);
	}

	// For the special architectures root with no stored architecture, the entry has no assessments
	// at all. This happens even when metrics were explicitly requested.
	private MetricTableEntry createRootMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration) throws StorageException, BadRequestException {
		if (pathDescriptor.getUniformPath().equals("-architectures-") && noArchitectureExists(historyAccessOption)) {
			return new MetricTableEntry(pathDescriptor.getRelativePath(), Collections.emptyList(),
					pathDescriptor.getResourceType());
		}
		return createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames, thresholdConfiguration);
	}

	// True if the architecture assessment index is absent, or if it exists but holds no keys.
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		return !projectIndexExists("architecture-assessment") || openProjectIndex(ArchitectureAssessmentIndex.class,
				historyAccessOption).getAllKeys().isEmpty();
	}

	// A metric missing from the threshold configuration is skipped when limit-to-profile is set.
	// Otherwise it falls back to a default assessment read from the metric index. The resulting
	// list may therefore be shorter than metricNames.
	private MetricTableEntry createMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration) throws StorageException, BadRequestException {
		List<MetricAssessment> assessments = new ArrayList<>();
		for (String metricName : metricNames) {
			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(pathDescriptor.getUniformPath(),
							historyAccessOption, thresholdConfiguration, metricName, assessmentComputation, getLogger()).orElse(null);

			if (metricAssessment == null) {
				if (limitMetricsToThresholdProfile) {
					// desired metric is not part of the threshold profile -> skip
					continue;
				}
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(pathDescriptor.getUniformPath(), schema,
						metricName, metricDirectoryIndex, evaluationDate);
			}
			assessments.add(metricAssessment);
		}
		return new MetricTableEntry(pathDescriptor, assessments);
	}

	/**
	 * A single row in the metric table display, i.e. the calculated metric assessments for
	 * one uniform path.
	 */
	@ExportToJavaScript
	protected static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {

		/**
		 * Constructor
		 */
		protected MetricTableEntry(String relativePath, List<MetricAssessment> values, EResourceType resourceType) {
			super(relativePath, values, resourceType);
		}

		/**
		 * Constructor
		 */
		public MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments) {
			// Uses the relative path of the descriptor; MetricBadgeService takes the entry whose
			// relative path is empty, that of the requested path itself.
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType());
		}
	}
}
