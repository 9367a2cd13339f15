package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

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
 * A parser that is capable of parsing external analysis reports.
 */
public interface IReportParser {

	/**
	 * Initialize the parser.
	 * 
	 * @param logger
	 *            The logger to report warnings.
	 * @param tokenElementIndex
	 *            The {@link TokenElementIndex} to resolve paths uniformly.
	 * @param binaryElementIndex
	 *            The {@link BinaryElementIndex} to resolve paths uniformly.
	 * @param pathLookupIndex
	 *            The {@link PathLookupIndex} to resolve paths uniformly.
	 * @param typeIndex
	 *            The {@link TypeIndex} to get file paths given their types
	 * @param externalFindingsGroupDescriptionIndex
	 *            The {@link ExternalFindingsGroupDescriptionIndex} to get group
	 *            descriptions.
	 */
	void init(ILogger logger, TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex);

	/**
	 * Parses the given report without a path.
	 * 
	 * @param report
	 *            The string to parse the report from.
	 */
	default void parse(String report) throws ReportParserException {
		// ReportParserBase makes this final and delegates the same way, so implementations cannot
		// change the no-path behavior.
		parse(report, Optional.empty());
	}

	/**
	 * Parses the given report.
	 * 
	 * @param report
	 *            The string to parse the report from.
	 * @param reportPath
	 *            A path that is possibly usable to resolve relative paths in the
	 *            report or to identify a report format.
	 */
	void parse(String report, Optional<String> reportPath) throws ReportParserException;

	/**
	 * Returns the {@link ExternalAnalysisImportInfos}.
	 * 
	 * <b>Should only be called after one or more calls to
	 * {@link #parse(String, Optional)}.</b>
	 */
	ExternalAnalysisImportInfos getInfos() throws ReportParserException;

	/**
	 * Checks if all analyses producing information required by this parser are
	 * enabled and configured.
	 * 
	 * @throws PreconditionFailedException
	 *             If an analysis needed by the parser is not enabled.
	 */
	void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException;

}
