package com.melnevo.index.report.parser;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface for parsers of analysis output for the corresponding report-based import mechanism
 */
public interface IReportParser {

    /** Initializes the parser with the logger and the indexes it needs. */
    void init(ILogger logger, TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
              PathLookupIndex pathLookupIndex, TypeIndex typeIndex);

    /**
     * Parse the given external analysis report
     *
     * @param report
     *            String with the report to import
     * @param reportPath
     *            (optional) path to the report
     */
    void parse(String report, Optional<String> reportPath) throws ReportParserException;

    /** Call parse() and omitting the path to the report */
    default void parse(String report) throws ReportParserException {
        // The report path is optional, so an empty Optional is passed in its place.
        parse(report, Optional.empty());
    }

    /**
     * Called at the end of parsing to return the information learned during {@link #parse(String)} (e.g. how many
     * findings were imported).
     */
    ExternalAnalysisImportInfos getInfos() throws ReportParserException;

    /**
     * Checks that the relevant analysis tool is enabled in the analysis configuration of the PUD
     *
     * @param analysisProfile
     *            {@link AnalysisProfile} of the PUD
     * @param projectName
     *            of the project
     * @throws PreconditionFailedException
     *             if the provided AnalysisProfile is not compatible with the corresponding {@link IReportParser}
     */
    void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
            throws PreconditionFailedException;
}
