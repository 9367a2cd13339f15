package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Configuration of the custom external metrics, which are defined globally in the
 * {@link ExternalMetricsDescriptionIndex}. Each metric is offered as a metric (named by its id) of its analysis group;
 * a project gets its enabled metrics in the code metric schema and the {@link ExternalMetricsSynchronizer}, which
 * gives files without an uploaded value the default value.
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** The custom external metrics read by the configuration created last. */
	private static volatile MetricSchemaChangeEntry[] customExternalMetrics = new MetricSchemaChangeEntry[0];

	/** The descriptor of each custom external metric, by its metric. */
	private final Map<MetricSchemaChangeEntry, MetricDescriptor> metricDescriptors = new LinkedHashMap<>();

	/** Reads the custom external metrics from the global storage system. */
	public CustomExternalMetricsConfiguration(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, EAnalysisTool.CUSTOM_METRICS.getName(), null);
		List<MetricSchemaChangeEntry> metrics;
		try {
			metrics = globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null).getAllMetrics();
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		customExternalMetrics = metrics.toArray(new MetricSchemaChangeEntry[0]);
		for (MetricSchemaChangeEntry metric : metrics) {
			MetricDescriptor descriptor = new MetricDescriptor(metric.getMetricId(),
					metric.getMetricDirectoryEntry().getDescription());
			addMetricDescriptor(descriptor);
			getGroup(metric.getAnalysisGroup()).add(descriptor);
			metricDescriptors.put(metric, descriptor);
		}
	}

	/** Returns the custom external metrics read by the configuration created last. */
	public static MetricSchemaChangeEntry[] getCustomExternalMetrics() {
		return customExternalMetrics.clone();
	}

	/**
	 * Checks that the given metric entries can stand beside the stored custom external metrics (an entry replaces the
	 * stored metric of its id): the value type of each supports its aggregation, and no two metrics share a name.
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndex index) throws StorageException, BadRequestException {
		Set<String> newMetricIds = new HashSet<>();
		schemaEntries.forEach(entry -> newMetricIds.add(entry.getMetricId()));
		Map<String, String> metricIdsByName = new HashMap<>();
		for (MetricSchemaChangeEntry metric : index.getAllMetrics()) {
			if (!newMetricIds.contains(metric.getMetricId())) {
				metricIdsByName.put(metric.getMetricDirectoryEntry().getName(), metric.getMetricId());
			}
		}
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			MetricDirectorySchemaEntry definition = entry.getMetricDirectoryEntry();
			if (!definition.getValueType().supportsAggregation(definition.getAggregation())) {
				throw new BadRequestException("Invalid external metric entry: metric " + entry.getMetricId() + " of type "
						+ definition.getValueType() + " does not support " + definition.getAggregation()
						+ " aggregation.");
			}
			String otherMetricId = metricIdsByName.putIfAbsent(definition.getName(), entry.getMetricId());
			if (otherMetricId != null && !otherMetricId.equals(entry.getMetricId())) {
				throw new BadRequestException("Invalid external metric entry: the name " + definition.getName()
						+ " of metric " + entry.getMetricId() + " is already used by metric " + otherMetricId + ".");
			}
		}
	}

	/** Adds the enabled metrics to the code metric schema and creates the synchronizer's trigger. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		for (Map.Entry<MetricSchemaChangeEntry, MetricDescriptor> metric : metricDescriptors.entrySet()) {
			if (metric.getValue().isMetricEnabled()) {
				String metricId = metric.getKey().getMetricId();
				MetricDirectorySchemaEntry definition = metric.getKey().getMetricDirectoryEntry();
				schema.addMetric(metricId, schema.createMetricIndexSource(metricId), definition.getName(),
						definition.getDescription(), definition.getValueType(), definition.getAggregation(),
						definition.getProperties().toArray(new EMetricProperty[0]));
			}
		}
		proxy.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}
}
