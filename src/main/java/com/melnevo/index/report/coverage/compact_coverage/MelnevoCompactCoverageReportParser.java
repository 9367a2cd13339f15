/*
 * Parses a compact coverage report from a JSON string and adds its data to a
 * CoverageInfoRetriever, using MelnevoCompactCoverageReportHandler. As a subclass of
 * ClassNameMatchingCoverageReportParserBase, it also supplies the step that adjusts line coverage
 * to statements.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.melnevo.index.report.coverage.ClassNameMatchingCoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;

public class MelnevoCompactCoverageReportParser extends ClassNameMatchingCoverageReportParserBase {

    @Override
    public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
        // Any SolmeRioException from deserialising or handling is rethrown as a
        // ReportParserException.
        try {
            // Deserialisation finishes before any coverage is added, so JSON that fails to
            // deserialise leaves the retriever unchanged.
            MelnevoCompactCoverageReport melnevoCompactCoverageReport =
                    JsonUtils.deserializeFromJson(report, MelnevoCompactCoverageReport.class);

            // A fresh handler for each report; the retriever is the only state it holds.
            MelnevoCompactCoverageReportHandler handler = new MelnevoCompactCoverageReportHandler(retriever);
            handler.handleReport(melnevoCompactCoverageReport);
        } catch (SolmeRioException e) {
            // wrap the raw SolmeRioException
            throw new ReportParserException(e);
        }
    }

    @Override
    protected void adjustCoverageToEntities(TokenElementLineInfo tokenElementLineInfo, LineCoverageInfo coverage) {
        // Delegates to TestCoverageUtils to align the line coverage with the statements described
        // by the token element line info.
        TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElementLineInfo);
    }
}
