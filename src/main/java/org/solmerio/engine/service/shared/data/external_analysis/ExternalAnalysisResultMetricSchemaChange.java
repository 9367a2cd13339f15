package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Holds metric schema changes in a fixed order set at construction, so equal sets of changes
 * always give the same list.
 */
public class ExternalAnalysisResultMetricSchemaChange extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {
    private static final long serialVersionUID = 1L;

    private final List<MetricSchemaChangeEntry> metricChanges;

    /**
     * Creates a external analysis result that adds information about metric schema changes that result from external
     * analyses. Metrics changes will be ordered by their {@link MetricSchemaChangeEntry#toString()} representation.
     */
    public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> metricChanges) {
        // Copy first so sorting never reorders the caller's list.
        this.metricChanges = new ArrayList<>(metricChanges);
        // Sorting by the string form makes the order independent of input order.
        this.metricChanges.sort(Comparator.comparing(MetricSchemaChangeEntry::toString));
    }

    @Override
    public List<MetricSchemaChangeEntry> getData() {
        // Callers get a read-only view; the stored list cannot be changed through it.
        return CollectionUtils.asUnmodifiable(metricChanges);
    }
}
