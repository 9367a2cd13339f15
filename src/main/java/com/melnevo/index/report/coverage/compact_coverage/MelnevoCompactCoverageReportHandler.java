/*
 * Copies a deserialised compact coverage report into a CoverageInfoRetriever. For each file entry,
 * it first adds the line numbers with their coverage state, then converts each probe DTO into an
 * engine probe. Both kinds of data are keyed by the entry's file path. The retriever is the only
 * state the handler keeps, and the handler only adds to it.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.DecisionProbeConfiguration;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Handler that adds the coverage info of a Melnevo Compact Coverage report to a coverage info retriever.
 */
public class MelnevoCompactCoverageReportHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    private final CoverageInfoRetriever coverageInfoRetriever;

    public MelnevoCompactCoverageReportHandler(CoverageInfoRetriever coverageInfoRetriever) {
        // Checked once at construction, so the methods below use the field without further checks.
        CCSMAssert.isNotNull(coverageInfoRetriever);

        this.coverageInfoRetriever = coverageInfoRetriever;
    }

    /**
     * Add coverage info from the given report to the coverageInfoRetriever.
     */
    public void handleReport(MelnevoCompactCoverageReport melnevoCompactCoverageReport) {
        // Each file entry is processed on its own: line coverage first, then probes.
        for (var fileInfo : melnevoCompactCoverageReport.fileCoverageInfos()) {
            String filePath = fileInfo.getFilePath();

            addLineCoverage(fileInfo, filePath);
            addMcDcCoverage(fileInfo, filePath);
        }
    }

    /**
     * Adds line-based coverage info to the coverageInfoRetriever.
     */
    private void addLineCoverage(MelnevoCompactCoverageReport.CompactCoverageFileInfo fileInfo, String filePath) {
        // Fully covered lines are added without a null check; the two optional lists that follow
        // may have been set to null by the report constructor.
        LineCoverageInfo lineInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(filePath);

        lineInfo.addLineCoverage(fileInfo.getFullyCoveredLines().getAsList(), ELineCoverage.FULLY_COVERED);

        // A null list here means the JSON list was empty or absent, so there is nothing to add.
        if (fileInfo.getPartiallyCoveredLines() != null) {
            lineInfo.addLineCoverage(fileInfo.getPartiallyCoveredLines().getAsList(), ELineCoverage.PARTIALLY_COVERED);
        }
        if (fileInfo.getUncoveredLines() != null) {
            lineInfo.addLineCoverage(fileInfo.getUncoveredLines().getAsList(), ELineCoverage.NOT_COVERED);
        }
    }

    /**
     * Adds decision and statement coverage probes to the coverageInfoRetriever.
     */
    private void addMcDcCoverage(MelnevoCompactCoverageReport.CompactCoverageFileInfo fileInfo,
            String qualifiedSourceName) {
        // With no probes (the list was empty or missing), no ProbeCoverageInfo is requested for
        // this file at all.
        if (fileInfo.getCoverageProbes() == null) {
            return;
        }

        ProbeCoverageInfo probeCoverageInfo = coverageInfoRetriever.getOrCreateProbeCoverageInfo(qualifiedSourceName);
        for (CoverageProbeBaseDTO probeDTO : fileInfo.getCoverageProbes()) {
            // Dispatches on the concrete subclass that Jackson chose from the "type" property.
            if (probeDTO instanceof DecisionProbeDTO decisionProbeDTO) {
                probeCoverageInfo.addProbe(convertDecisionProbe(decisionProbeDTO));
            } else if (probeDTO instanceof SimpleStatementCoverageProbeDTO simpleStatementCoverageProbeDTO) {
                probeCoverageInfo.addProbe(convertSimpleStatementCoverageProbe(simpleStatementCoverageProbeDTO));
            } else {
                // An unknown probe type is logged and skipped rather than thrown, so the remaining
                // probes of the file are still added.
                LOGGER.error("Error parsing Melnevo Compact Coverage report. "
                                + "The provided coverage probe type for line {} does not exist.",
                        probeDTO.getLine());
            }
        }
    }

    private static SimpleStatementCoverageProbe convertSimpleStatementCoverageProbe
            (SimpleStatementCoverageProbeDTO simpleStatementCoverageProbeDTO) {
        // Reads the protected line field directly, which works because the DTOs share this
        // package.
        return new SimpleStatementCoverageProbe(simpleStatementCoverageProbeDTO.line,
                simpleStatementCoverageProbeDTO.getExecutionCount());
    }

    private static DecisionProbe convertDecisionProbe(DecisionProbeDTO decisionProbeDTO) {
        // The true and false counts are copied as given; then each configuration and condition is
        // converted and added in list order.
        var result = new DecisionProbe(decisionProbeDTO.line, decisionProbeDTO.getTrueExecutionCount(),
                decisionProbeDTO.getFalseExecutionCount());

        // An empty list adds no configurations; a null list would make stream() fail.
        List<DecisionProbeConfiguration> configurations =
                decisionProbeDTO.getConfigurations().stream()
                        .map(MelnevoCompactCoverageReportHandler::convertDecisionProbeConfiguration).toList();
        configurations.forEach(result::addConfiguration);

        List<McDcCondition> conditions =
                decisionProbeDTO.getConditions().stream()
                        .map(MelnevoCompactCoverageReportHandler::convertMcDcCondition).toList();
        conditions.forEach(result::addCondition);

        return result;
    }

    private static DecisionProbeConfiguration convertDecisionProbeConfiguration
            (DecisionProbeConfigurationDTO decisionProbeConfigurationDTO) {
        // Field-by-field copy into the engine type, in the same order: decision value, execution
        // count, description.
        return new DecisionProbeConfiguration(decisionProbeConfigurationDTO.decisionValue(),
                decisionProbeConfigurationDTO.executionCount(), decisionProbeConfigurationDTO.description());
    }

    private static McDcCondition convertMcDcCondition(McDcConditionDTO mcDcConditionDTO) {
        return new McDcCondition(mcDcConditionDTO.fulfilled(), mcDcConditionDTO.description());
    }
}
