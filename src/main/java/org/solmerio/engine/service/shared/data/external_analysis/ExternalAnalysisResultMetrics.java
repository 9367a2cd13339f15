/*
 * Holds metric values keyed by metric name as an external analysis result, sorting the pairs once
 * at construction so getData returns them in that order.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

public class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;

    private PairList<String, Serializable> metrics;

    public ExternalAnalysisResultMetrics(PairList<String, Serializable> metrics) {
        this.metrics = new PairList<String, Serializable>(metrics);
        // Orders pairs by their String key, e.g. (loc, 10), (files, 3) becomes (files, 3), (loc,
        // 10).
        CollectionUtils.sortByFirst(this.metrics);
    }

    @Override
    public PairList<String, Serializable> getData() {
        return metrics;
    }

}
