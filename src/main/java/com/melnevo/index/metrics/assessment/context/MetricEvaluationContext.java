/*
 * Evaluates metric thresholds against stored data by routing each request to one data retriever
 * per schema source: code, non-code, test execution and issue metrics. The constructor builds all
 * four and fails if any source constant is left without one. Callers then set the current and,
 * optionally, the baseline history access option; value lookups merge the context path with the
 * threshold's sub path and ask the retriever of the threshold's source at the chosen point in
 * history. Without a baseline, baseline lookups return empty.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link IMetricEvaluationContext} combining all data
 * retrievers.
 */
public class MetricEvaluationContext implements IMetricEvaluationContext {


    /**
     * Filled once in the constructor; after construction succeeds, a lookup for any schema source
     * finds a retriever.
     */
    private final Map<EMetricSchemaSource, IMetricDataRetriever> metricDataRetrieverBySchemaSource = new EnumMap<>(
            EMetricSchemaSource.class);

    /**
     * Never null: a null argument becomes the empty string, which getThresholdPath treats as
     * absent.
     */
    private String uniformPath;

    /**
     * Unset until setCurrentHistoryAccessOption is called, which rejects null, so that setter must
     * run before current-value lookups.
     */
    private HistoryAccessOption currentHistoryAccessOption;

    /**
     * Empty means no baseline, and baseline lookups then return empty.
     */
    private Optional<HistoryAccessOption> baselineHistoryAccessOption = Optional.empty();


    public MetricEvaluationContext(IStorageInfo storageInfo, String uniformPath, ILogger logger, User currentUser) throws StorageException {
        this.uniformPath = StringUtils.defaultIfNull(uniformPath, "");
        initializeMetricDataRetrievers(storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(), logger, currentUser);
    }

    /**
     * This method initializes the data retrievers for each
     * {@link EMetricSchemaSource}.
     */
    private void initializeMetricDataRetrievers(SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, ILogger logger, User currentUser)
            throws StorageException {
        metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.CODE_METRICS,
                IndexMetricDataRetriever.createForCodeMetrics(projectStorageSystem, logger));
        metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.NON_CODE_METRICS,
                IndexMetricDataRetriever.createForNonCodeMetrics(projectStorageSystem, logger));
        metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.TEST_EXECUTION_METRICS,
                IndexMetricDataRetriever.createForTestExecutionMetrics(projectStorageSystem, logger));
        metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.ISSUE_METRICS,
                new IssueMetricDataRetriever(projectStorageSystem, globalStorageSystem, logger, currentUser));

        // Fails construction if a schema source constant has no retriever, since a later lookup
        // for it would otherwise get null.
        for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
            if (!metricDataRetrieverBySchemaSource.containsKey(metricSchemaSource)) {
                throw new IllegalStateException("No data retriever for " + metricSchemaSource + " registered.");
            }
        }
    }

    /**
     * Retrieve the {@link IMetricDataRetriever} by the schema source it is associated with.
     */
    private IMetricDataRetriever getDataRetrieverBySource(EMetricSchemaSource source) {
        return metricDataRetrieverBySchemaSource.get(source);
    }

    @Override
    public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
        CCSMAssert.isNotNull(historyAccessOption);
        this.currentHistoryAccessOption = historyAccessOption;
    }

    @Override
    public void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption) {
        // Passing null clears the baseline instead of being rejected.
        this.baselineHistoryAccessOption = Optional.ofNullable(historyAccessOption);
    }

    @Override
    public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold) {
        return getMetricDirectorySchemaEntry(threshold.getMetricName(), threshold.getMetricSchemaSource());
    }

    @Override
    public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
                                                                              EMetricSchemaSource schemaSource) {
        return getDataRetrieverBySource(schemaSource).getMetricDirectorySchemaEntry(metricName);
    }

    @Override
    public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
        // The source is derived from the context's own path, not from a threshold, and the check
        // uses the current access option.
        return getDataRetrieverBySource(EMetricSchemaSource.determineFromSubPath(uniformPath))
                .getDirectoryEntry(uniformPath, currentHistoryAccessOption).isPresent();
    }

    @Override
    public String getThresholdPath(EvaluatedMetricThreshold threshold) {
        return getThresholdPath(threshold.getSubPath());
    }

    @Override
    public String getThresholdPath(String subPath) {
        return getThresholdPath(uniformPath, subPath);
    }

    /**
     * Merges the given paths depending on their existence. If only one of them
     * is given, that one is returned. If one path starts with the other, the
     * longer one is returned; otherwise the sub path is appended to the
     * uniform path. If both are empty, the empty string is returned.
     */
    static String getThresholdPath(String uniformPath, String subPath) {
        // Example: uniform path ab and sub path a give ab, because the prefix checks compare
        // characters, not path segments; uniform path a and sub path c share no prefix and give a,
        // the separator, then c.
        if (StringUtils.isEmpty(uniformPath) && StringUtils.isEmpty(subPath)) {
            return "";
        }
        if (StringUtils.isEmpty(uniformPath)) {
            // Only the sub path is given: it is returned with a trailing and a leading separator
            // removed.
            return stripPrefixAndSuffixFromPath(subPath);
        }
        if (StringUtils.isEmpty(subPath)) {
            return stripPrefixAndSuffixFromPath(uniformPath);
        }
        uniformPath = stripPrefixAndSuffixFromPath(uniformPath);
        subPath = stripPrefixAndSuffixFromPath(subPath);
        // Paths equal after stripping are returned once instead of being joined.
        if (Objects.equals(uniformPath, subPath)) {
            return uniformPath;
        }
        if (uniformPath.startsWith(subPath)) {
            return uniformPath;
        }
        if (subPath.startsWith(uniformPath)) {
            return subPath;
        }
        return uniformPath + UniformPathUtils.SEPARATOR + subPath;
    }

    /**
     * Removes the separator as a suffix first, then as a prefix.
     */
    private static String stripPrefixAndSuffixFromPath(String path) {
        return StringUtils.stripPrefix(StringUtils.stripSuffix(path, UniformPathUtils.SEPARATOR),
                UniformPathUtils.SEPARATOR);
    }

    @Override
    public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
            throws StorageException {
        return getMetricValue(threshold, currentHistoryAccessOption);
    }

    @Override
    public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
            throws StorageException {
        // No baseline set: returns empty without touching storage.
        if (!baselineHistoryAccessOption.isPresent()) {
            return Optional.empty();
        }
        return getMetricValue(threshold, baselineHistoryAccessOption.get());
    }

    private Optional<Object> getMetricValue(EvaluatedMetricThreshold threshold,
                                            HistoryAccessOption historyAccessOption) throws StorageException {
        // The path is the merge of the context path and the threshold's sub path, and the
        // threshold's schema source picks the retriever.
        return getMetricValue(threshold.getMetricName(), getThresholdPath(threshold),
                threshold.getMetricSchemaSource(), historyAccessOption);
    }

    @Override
    public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
                                           EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException {
        // The chosen retriever applies its own path check and schema lookup.
        return getDataRetrieverBySource(schemaSource).getMetricValue(metricName, uniformPathWithSubPath,
                historyAccessOption);
    }

    @Override
    public Optional<MetricDirectoryEntry> getMetricDirectoryEntry(String uniformPathWithSubPath,
                                                                  EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException {
        // Returns whatever the source's retriever finds; for the index-backed sources a null
        // access option yields empty.
        return getDataRetrieverBySource(schemaSource).getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
    }

}
