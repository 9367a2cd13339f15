/*
 * Validates new external metric entries in two passes. The first pass checks each entry's
 * identifiers and stops at the first invalid one with a BadRequestException carrying its message.
 * The second pass builds a dummy project for each analysis profile and compares the metric
 * partitions of its index-backed metric sources with the new metric ids; a clash is only logged as
 * a warning. Errors while building the dummy project or reading its schema become an
 * InternalServiceException.
 */
package com.melnevo.service.external;

import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Utils methods for external metrics services
 */
public class ExternalMetricsUtils {

	/**
	 * Validates the given metric entries and throws {@link BadRequestException} if a metric entry is invalid. Logs a
	 * warning if a metric id is already in use.
	 */
	public static void validateEntries(List<MetricSchemaChangeEntry> schemaEntries,
			List<AnalysisProfile> allProfiles, ILogger logger, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, InternalServiceException, BadRequestException {

		for (MetricSchemaChangeEntry entry : schemaEntries) {
			Optional<String> errorMessage = entry.validateIdentifiers();
			if (errorMessage.isPresent()) {
				throw new BadRequestException("Invalid external metric entry: " + errorMessage.get());
			}
		}

		// A set gives fast lookups; an id repeated within the same request collapses to one entry
		// and is not reported as a clash.
		Set<String> newMetricIds = new HashSet<>(CollectionUtils.map(schemaEntries, MetricSchemaChangeEntry::getMetricId));
		for (AnalysisProfile analysisProfile : allProfiles) {
			try {
				// Each profile gets its own dummy project, so an id clashing in two profiles is
				// warned about twice.
				SchemaAwareStorageSystem projectPartition = GlobalMetricSchemaService.createDummyProject(
						analysisProfile, serviceInfo.getSpecificationLoader(), serviceInfo.getGlobalStorageSystem());
				MetricSchemaIndex metricSchemaIndex = projectPartition.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
						HistoryAccessOption.readHeadUnbranched());
				// Only IndexMetricSource entries carry a partition that is compared; other source
				// kinds are never checked against the new ids.
				metricSchemaIndex.getMetricSources().stream()
						.filter(s -> s instanceof IndexMetricSource)
						.map(s -> ((IndexMetricSource) s).getMetricPartition())
						.filter(newMetricIds::contains)
						.forEach(name -> logger.warn("The given metric id '" + name +
								"' is already in use. Metric ids can only be used once."));
			} catch (TriggerCompilationException | ProjectConfigurationException | IOException e) {
				// The first failing profile aborts the loop, and the profiles after it are not
				// checked.
				throw new InternalServiceException("Error when checking if the given metric id is already in use.", e);
			}
		}

	}
}
