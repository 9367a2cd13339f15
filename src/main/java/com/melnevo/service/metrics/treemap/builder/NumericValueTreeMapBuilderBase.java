package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This class builds a tree map with each file having 2 values
 *
 * <ol>
 *     <li>the tree map area (sometimes an artificial value)</li>
 *     <li>a numeric value e.g. count or average (optional)</li>
 * </ol>
 */
public abstract class NumericValueTreeMapBuilderBase<T extends Number>
        extends MetricTreemapBuilderBase<TreeMapNode> {

    /**
     * The artificial entries built here hold exactly two metrics, area at 0 and value at 1. The
     * constructor hands these indices to the superclass so it reads the artificial entries, not
     * the schema's metrics.
     */
    private static final int ARTIFICIAL_AREA_METRIC_INDEX = 0;
    private static final int ARTIFICIAL_VALUE_METRIC_INDEX = 1;

    /**
     * Index of the area metric in the real schema, read only for leaf entries.
     */
    private int originalAreaMetricIndex;
    /**
     * Must be filled before getEntriesFor runs, since createArtificialEntries looks values up
     * here.
     */
    private Map<String, T> valuesByUniformPath;

    /** {@code logger} is accessible to subclasses */
    protected final ILogger logger;


    /** Constructor with all parameters. */
    protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
                                             MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
                                             int areaMetricIndex, Object colorMetricDefault, Color baseColor,
                                             double customMinValue, double customMaxValue, ILogger logger) {
        super(metricDirectoryIndex, metricDirectorySchema, ARTIFICIAL_AREA_METRIC_INDEX,
                new MetricTreemapBuilderParameters(includePattern, excludePattern,
                        ARTIFICIAL_VALUE_METRIC_INDEX, colorMetricDefault, baseColor, customMinValue, customMaxValue));
        this.logger = logger;
        this.originalAreaMetricIndex = areaMetricIndex;
    }

    /** Constructor without custom minimum and maximum values */
    protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
                                             MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
                                             int areaMetricIndex, Object colorMetricDefault, Color baseColor, ILogger logger) {
        this(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
                colorMetricDefault, baseColor, -1, -1, logger);
    }

    @Override
    public TreeMapNode buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
        // Order matters: super.buildTreeMap calls getEntriesFor, which reads valuesByUniformPath,
        // so the values must be computed first.
        valuesByUniformPath = calculateValues(uniformPath);
        return super.buildTreeMap(uniformPath);
    }

    /**
     * Calculates the value metric in the treemap.
     *
     * @param uniformPath rootNode of tree
     */
    protected abstract Map<String, T> calculateValues(String uniformPath) throws StorageException;

    @Override
    protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath)
            throws StorageException, TreeMapBuilderException {
        List<MetricDirectoryEntry> entries = super.getEntriesFor(uniformPath);
        return createArtificialEntries(entries);
    }

    /**
     * Creates an artificial entry for each entry, whose area is the sum of the
     * areas of its child entries (or the original area for leaves) and whose
     * value is taken from the valuesByUniformPath map. Missing or incomplete
     * entries are skipped.
     *
     * @param entries the entries which have to be aggregated. If dropped some issues
     *                or entities, then entries may contain null-elements at their
     *                place.
     * @return the artificial entries
     */
    protected List<MetricDirectoryEntry> createArtificialEntries(final List<MetricDirectoryEntry> entries) {
        // Sorts the caller's list in place. The loop needs every child before its parent, so the
        // parent's child list is complete when its area is summed; the reversed sort order is
        // relied on for that.
        Collections.sort(entries, Comparator.nullsFirst(Comparator.naturalOrder()));
        Collections.reverse(entries);
        ListMap<String, MetricDirectoryEntry> resultEntriesByParent = new ListMap<>();
        List<MetricDirectoryEntry> artificialEntries = new ArrayList<>();

        // Only the first missing or incomplete entry is logged. Skipped entries add no area to
        // their parent.
        boolean problemsLogged = false;
        for (MetricDirectoryEntry entry : entries) {
            if (entry == null || entry.isIncomplete()) {
                if (!problemsLogged) {
                    logMissingOrIncompleteEntry(entry);
                    problemsLogged = true;
                }
                continue;
            }
            List<MetricDirectoryEntry> childEntries = resultEntriesByParent
                    .getCollection(entry.getUniformPath());
            // Leaves, and directories whose children were all skipped, get an empty list, so a
            // directory's summed area is then 0.0.
            if (childEntries == null) {
                childEntries = Collections.emptyList();
            }
            MetricDirectoryEntry resultEntry = createResultEntry(entry,
                    childEntries, originalAreaMetricIndex,
                    valuesByUniformPath.get(entry.getUniformPath()));
            artificialEntries.add(resultEntry);
            // The root path "" has no parent. Every other result is registered under its parent
            // path for the parent's area sum.
            if (!entry.getUniformPath().isEmpty()) {
                resultEntriesByParent.add(
                        UniformPathUtils.getParentPath(entry.getUniformPath()), resultEntry);
            }
        }
        return artificialEntries;
    }

    private void logMissingOrIncompleteEntry(MetricDirectoryEntry entry) {
        if (entry == null) {
            logger.error("Encountered missing entry");
        } else {
            logger.error("Encountered incomplete entry: " + entry);
        }
    }

    /**
     * Creates an artificial entry with the sum of the area of every child entry
     * as the treemap area (or the original area for leaves) and the given value.
     *
     * @param entry            current entry
     * @param childEntries     artificial entries of the current entry's children
     * @param areaMetric       index of the original area metric
     * @param artificialMetric the value which shows in the tree map
     * @return node with aggregated values
     */
    private MetricDirectoryEntry createResultEntry(MetricDirectoryEntry entry, Collection<MetricDirectoryEntry> childEntries, int areaMetric, T artificialMetric) {
        Object[] metrics = new Object[2];
        if (entry.hasChildren()) {
            // Directories take the sum of their children's artificial areas; leaves take the
            // original area metric.
            metrics[ARTIFICIAL_AREA_METRIC_INDEX] = getMetricValueSum(childEntries, ARTIFICIAL_AREA_METRIC_INDEX);
        } else {
            metrics[ARTIFICIAL_AREA_METRIC_INDEX] = entry.getValue(areaMetric);
        }
        // Paths with no calculated value are shown with 0.0.
        if (artificialMetric == null) {
            metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = 0.0d;
        } else {
            metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = artificialMetric.doubleValue();
        }
        return new MetricDirectoryEntry(entry.getUniformPath(), metrics);
    }

    /** Returns sum of metric values. */
    private static Double getMetricValueSum(Collection<MetricDirectoryEntry> entries, int index) {
        // An empty collection yields 0.0.
        Double result = 0.0;

        for (MetricDirectoryEntry entry : entries) {
            result += entry.getDoubleValue(index);
        }
        return result;
    }

    @Override
    protected TreeMapNode createNode(MetricDirectoryEntry entry) {
        // builderParameters.colorMetricIndex was set to ARTIFICIAL_VALUE_METRIC_INDEX in the
        // constructor, so the colour comes from the calculated value.
        return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
                formatMetricValue(entry.getValueOrDefault(builderParameters.colorMetricIndex,
                        builderParameters.colorMetricDefault)), determineColor(entry));
    }
}
