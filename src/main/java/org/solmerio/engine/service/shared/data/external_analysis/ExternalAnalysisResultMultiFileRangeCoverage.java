/*
 * Carries a MultiFileRangeCoverageInfo as an external analysis result, and getData hands back the
 * same object given to the constructor with no checks, so a null argument is stored and returned
 * as is.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

public class ExternalAnalysisResultMultiFileRangeCoverage
        extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

    private static final long serialVersionUID = 1L;

    private final MultiFileRangeCoverageInfo coverageInfo;

    public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo coverageInfo) {
        this.coverageInfo = coverageInfo;
    }

    @Override
    public MultiFileRangeCoverageInfo getData() {
        return coverageInfo;
    }
}
