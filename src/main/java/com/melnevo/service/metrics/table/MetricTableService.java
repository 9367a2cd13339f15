package com.melnevo.service.metrics.table;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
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
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A specific service for the Metrics Perspective that loads entries for the metrics table. */
@ReadCacheEnabled
@ASolmeRioService(id = "metric-table", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which loads entries for tables in the metrics perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>", description = "Returns a list of MetricTableEntries for the given uniform path and its children.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.CONSIDERED_METRICS_PARAMETER, required = false, description = "A list of metric names that will evaluated and returned. If not set, ALL metrics of the schema are used."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.LIMIT_TO_PROFILE_PARAMETER, required = false, description = "If set to 'true', only metrics that are in the used threshold profile are returned."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName", required = true, description = "The name of the metric threshold configuration to use.") })
public class MetricTableService extends ResourceServiceBase {

	/**
	 * Parameter to include a specific list of metrics that will be evaluated instead of all metrics in schema.
	 */
	public static final String CONSIDERED_METRICS_PARAMETER = "metrics";

	/** {@link HttpQuery} parameter name for activating the limit to profile option */
	public static final String LIMIT_TO_PROFILE_PARAMETER = "limit-to-profile";

	/** The date for which the metric thresholds will be evaluated. */
	private Date evaluationDate;

	/** The {@link MetricAssessmentComputation} being used. */
	private MetricAssessmentComputation assessmentComputation;

	/** The {@link MetricDirectoryIndex} being used. */
	private MetricDirectoryIndex metricDirectoryIndex;

	/**
	 * If <code>true</code>, only metrics in the assessment threshold configuration are considered, otherwise all
	 * known metrics.
	 */
	private boolean limitMetricsToThresholdProfile = false;

	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		return serializeObjectToHttp(computeMetricTable(query, uniformPath, historyAccessOption), query);
	}

	/**
	 * Computes all {@link MetricTableEntry}s for the given uniform path. The order of the entries is identical to the
	 * order returned by {@link TableServiceUtils#collectAllSubPaths}.
	 */
	protected List<MetricTableEntry> computeMetricTable(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption) throws BadRequestException, StorageException {
		String thresholdConfigurationName = getThresholdConfigName(query);
		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(historyAccessOption,
				thresholdConfigurationName);
		// These request-scoped values are stored in fields, so one instance must not serve
		// concurrent queries.
		evaluationDate = DateUtils.getNow();
		limitMetricsToThresholdProfile = query.getBooleanParameter(LIMIT_TO_PROFILE_PARAMETER);
		List<SinglePathDescriptor> pathDescriptors = TableServiceUtils.collectAllSubPaths(uniformPath,
				historyAccessOption, getProjectStorageSystem());
		// The schema is taken once for the requested root, and every sub-path is looked up by
		// value position in that same schema.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName, evaluationDate,
				getServiceInfo(), getServiceInfo().getLogger(), getUser());
		metricDirectoryIndex = openMetricDirectoryIndex(uniformPath, historyAccessOption);

		return createEntriesForPaths(pathDescriptors, historyAccessOption, thresholdConfiguration, schema,
				determineRelevantMetricNames(schema, query));
	}

	/**
	 * Creates one {@link MetricTableEntry} for each given {@link SinglePathDescriptor}.
	 */
	private List<MetricTableEntry> createEntriesForPaths(List<SinglePathDescriptor> pathDescriptors,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectorySchema schema, List<String> metricNames) throws StorageException, BadRequestException {
		List<MetricTableEntry> result = new ArrayList<>();
		// Output order matches the order of the path descriptors, and only index 0, the requested
		// root, gets the special root handling.
		for (int i = 0; i < pathDescriptors.size(); i++) {
			SinglePathDescriptor pathDescriptor = pathDescriptors.get(i);
			MetricTableEntry tableEntry;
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

	/**
	 * Gets the HTTP-Parameter that determines the threshold evaluation configuration to use.
	 */
	private static String getThresholdConfigName(HttpQuery query) throws BadRequestException {
		query.requireParameter("configurationName");
		return query.getStringParameter("configurationName");
	}

	/** Loads the {@link MetricThresholdConfiguration} with the given name. */
	private MetricThresholdConfiguration loadThresholdConfiguration(HistoryAccessOption historyAccessOption,
			String thresholdConfigurationName) throws StorageException, BadRequestException {
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true, info, historyAccessOption, true);

		if (thresholdConfiguration == null) {
			throw new BadRequestException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
		}
		return thresholdConfiguration;
	}

	/**
	 * Determines the metric names that will be displayed in the table. By default, these are all metrics of the current
	 * schema. However, a custom list of metrics can be given as HTTP-parameter.
	 */
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema, HttpQuery query) {
		List<String> passedMetricNames = query.getStringListParameter(CONSIDERED_METRICS_PARAMETER);
		// An empty list is treated the same as an absent one and falls back to all schema metrics.
		if (passedMetricNames != null && !passedMetricNames.isEmpty()) {
			return passedMetricNames;
		}
		return CollectionUtils.map(schema.getEntries(), MetricDirectorySchemaEntry::getName);
	}

	/**
	 * Special handling for the root path in case architectures are used as resource type. Architectures cannot be
	 * evaluated as root path. In case the root path is for architectures && there do not exist architectures -> We do
	 * not need to evaluate any thresholds && return empty list of entries. Regular evaluation for the rest of the tree
	 * && root path, if architectures exist.
	 */
	private MetricTableEntry createRootMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration) throws StorageException, BadRequestException {
		// With no architecture data, an empty entry for the architecture root avoids evaluating
		// thresholds on a path that cannot be assessed.
		if (pathDescriptor.getUniformPath().equals("-architectures-")
				&& noArchitectureExists(historyAccessOption)) {
			return new MetricTableEntry(pathDescriptor.getRelativePath(), Collections.emptyList(),
					pathDescriptor.getResourceType());
		}
		return createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames, thresholdConfiguration);
	}

	/**
	 * @return <code>true</code> if the {@link ArchitectureAssessmentIndex} does not exist or is empty.
	 */
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		// The existence check comes first, so the index is opened only when it exists.
		return !projectIndexExists("architecture-assessment") || openProjectIndex(
				ArchitectureAssessmentIndex.class, historyAccessOption).getAllKeys().isEmpty();
	}

	/**
	 * Creates {@link MetricTableEntry} for the given {@link SinglePathDescriptor}.
	 */
	private MetricTableEntry createMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration) throws StorageException, BadRequestException {
		List<MetricAssessment> assessments = new ArrayList<>();
		for (String metricName : metricNames) {
			MetricAssessment metricAssessment = getMetricAssessmentFromThresholdConfiguration(
					pathDescriptor.getUniformPath(), historyAccessOption, thresholdConfiguration, metricName)
							.orElse(null);
			// An empty result covers both a metric that has no matching threshold and a threshold
			// evaluation that failed and was logged.
			if (metricAssessment == null) {
				// In limit mode a metric without a threshold is dropped, so entries may hold fewer
				// assessments than metricNames and columns need not line up across rows.
				if (limitMetricsToThresholdProfile) {
					// skip this metric, since it is not in the profile
					continue;
				}

				// get the default assessment
				metricAssessment = getDefaultMetricAssessment(pathDescriptor.getUniformPath(), schema, metricName);
			}
			assessments.add(metricAssessment);
		}
		return new MetricTableEntry(pathDescriptor, assessments);
	}

	/**
	 * Generate a default metric assessment for a given name without threshold assessments.
	 */
	private MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			String metricName) throws StorageException, BadRequestException {
		// A requested metric name missing from the schema fails the whole request, but only when
		// it reaches the default path, that is, when it has no threshold.
		int valuePosition = schema.getValuePosition(metricName);
		if (valuePosition == -1) {
			throw new BadRequestException("Metric \"" + metricName + "\" not known or " + "configured for project.");
		}
		MetricDirectoryEntry metricEntry = metricDirectoryIndex.getValue(uniformPath);
		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		// A path without a directory entry gets the type's default value instead of failing.
		Object value = entry.getValueType().getDefaultValue();
		if (metricEntry != null) {
			value = metricEntry.getValueOrDefault(valuePosition, value);
		}
		// The threshold values 0.0 and 0.0 are placeholders, because the UNKNOWN color marks the
		// assessment as unevaluated.
		return new MetricAssessment(entry, MetricValueBase.createWithRawValue(entry, value),
				ETrafficLightColor.UNKNOWN, ETrend.NA, "-",
				new EvaluatedMetricThreshold(new MetricThreshold(metricName), evaluationDate, 0.0, 0.0));
	}

	/**
	 * Gets a {@link MetricAssessment} for the given uniformPath and metricName based on the given
	 * {@link MetricThresholdConfiguration}.
	 */
	private Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			String metricName) throws StorageException {
		try {
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, uniformPath);
			if (!thresholdIdentifier.isPresent()) {
				return Optional.empty();
			}

			return assessmentComputation.computeSingleAssessment(uniformPath, thresholdIdentifier.get(),
					historyAccessOption);

		} catch (MetricThresholdConfigurationException e) {
			getLogger().error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			getLogger().error("Evaluation of threshold failed: " + e.getMessage(), e);
		}
		return Optional.empty();
	}

	/**
	 * An entry in the metric value table, including the uniform path, all evaluated threshold and metric values.
	 */
	@ExportToJavaScript
	protected static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {

		/** Constructor. */
		protected MetricTableEntry(String relativePath, List<MetricAssessment> values, EResourceType resourceType) {
			super(relativePath, values, resourceType);
		}

		/** constructor. */
		public MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments) {
			// The relative path is used, not the uniform path, so table rows show names relative
			// to the requested root.
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType());
		}
	}
}
