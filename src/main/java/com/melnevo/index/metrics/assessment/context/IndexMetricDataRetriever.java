package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Class for retrieving metric values from indexes (code, non-code,
 * test-execution).
 */
class IndexMetricDataRetriever extends MetricDataRetrieverBase {

    /**
     * Private so that instances come only from the factories, each of which binds the retriever to
     * the schema for one path prefix.
     */
    private IndexMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
                                     MetricDirectorySchema metricSchema, ILogger logger) {
        super(projectStorageSystem, metricSchema, logger);
    }

    /**
     * Creates a data retriever with a code metric schema. Code metrics
     * are assumed to be stored without a prefix in the sub path (i.e. sub
     * paths like "Java/my.package/class").
     */
    public static IMetricDataRetriever createForCodeMetrics(SchemaAwareStorageSystem projectStorageSystem, ILogger logger)
            throws StorageException {
        // The empty prefix selects the schema for code metrics, whose paths carry no type prefix.
        MetricDirectorySchema defaultMetricSchema = ResourceServiceBase.getMetricDirectorySchema("",
                projectStorageSystem);
        return new IndexMetricDataRetriever(projectStorageSystem, defaultMetricSchema, logger);

    }

    /**
     * Creates a data retriever with a non-code metric schema. Non-code
     * metrics are stored with the process path prefix in the sub path.
     */
    public static IMetricDataRetriever createForNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem, ILogger logger)
            throws StorageException {
        MetricDirectorySchema nonCodeMetricSchema = ResourceServiceBase.getMetricDirectorySchema(
                ExternalProcessStepInfo.PROCESS_PATH_PREFIX, projectStorageSystem);
        return new IndexMetricDataRetriever(projectStorageSystem, nonCodeMetricSchema, logger);
    }

    /**
     * Creates a data retriever with a test execution metric schema. Test
     * metrics are stored with the test path prefix in the sub path.
     */
    public static IMetricDataRetriever createForTestExecutionMetrics(SchemaAwareStorageSystem projectStorageSystem,
                                                                     ILogger logger) throws StorageException {
        // The prefix ends with the path separator so only paths below the test root match.
        MetricDirectorySchema testExecutionMetricSchema = ResourceServiceBase
                .getMetricDirectorySchema(UniformPath.EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR,
                        projectStorageSystem);
        return new IndexMetricDataRetriever(projectStorageSystem, testExecutionMetricSchema, logger);
    }

    @Override
    public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
        int valuePosition = metricSchema.getValuePosition(metricName);
        // The value -1 means the metric is not in this schema; it is turned into an empty result
        // rather than an error.
        if (valuePosition == -1) {
            return Optional.empty();
        }
        return Optional.of(metricSchema.getEntry(valuePosition));
    }

    @Override
    public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
                                                            HistoryAccessOption historyAccessOption) throws StorageException {
        // Without an access option no index can be opened, so the lookup simply reports no entry.
        if (historyAccessOption == null) {
            return Optional.empty();
        }

        MetricDirectoryIndex directoryIndex = ResourceServiceBase.openMetricDirectoryIndex(uniformPath,
                projectStorageSystem, historyAccessOption);

        return getEntryFromIndex(directoryIndex, uniformPath);
    }

    private Optional<MetricDirectoryEntry> getEntryFromIndex(MetricDirectoryIndex index, String uniformPath)
            throws StorageException {
        MetricDirectoryEntry entry = index.getValue(uniformPath);
        // A missing entry for the empty root path is not logged; every other miss is logged as a
        // warning but is still returned as empty.
        if (entry == null && !StringUtils.isEmpty(uniformPath)) {
            logger.warn("No entry metric directory entry found for: " + uniformPath);
        }
        return Optional.ofNullable(entry);
    }
}
