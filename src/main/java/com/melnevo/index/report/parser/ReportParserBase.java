package com.melnevo.index.report.parser;

import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for report parsers.
 */
public abstract class ReportParserBase implements IReportParser {

	private ILogger logger;

	protected PathLookupIndex pathLookupIndex;

	protected TokenElementIndex tokenElementIndex;

	protected BinaryElementIndex binaryElementIndex;

	private TypeIndex typeIndex;

	/** {@inheritDoc} */
	@Override
	public void init(ILogger logger, TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex) {
		this.logger = logger;
		this.tokenElementIndex = tokenElementIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
	}

	/** Returns the type index. */
	public TypeIndex getTypeIndex() {
		return typeIndex;
	}

	/** @see #logger */
	public ILogger getLogger() {
		return logger;
	}

	/**
	 * Returns the uniformly matched path or {@link Optional#empty()} if no uniform
	 * path matched the given path from the report.
	 * 
	 * @throws StorageException
	 *             wrapping exceptions from the storage layer.
	 */
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		return pathLookupIndex.lookupBestMatchForPath(pathFromReport);
	}

	/** {@inheritDoc} */
	@Override
	public final void parse(String report) throws ReportParserException {
		parse(report, Optional.empty());
	}

	/** {@inheritDoc} */
	@Override
	public final void parse(String report, Optional<String> reportPath) throws ReportParserException {
		// Order matters: state is reset before initialization so state set up for this report is
		// not cleared, and parsing runs last on the prepared state.
		resetState();
		initializeState(report, reportPath);
		parseReport(report, reportPath);
	}

	/**
	 * Initializes state needed before the parsing takes place. Can be overridden by
	 * child classes.
	 */
	protected void initializeState(String report, Optional<String> reportPath) {
	}

	/**
	 * Resets the parser to its initial state. Throws away all previously reported
	 * findings.
	 */
	protected abstract void resetState();

	/**
	 * Parses the given report. Should only be called by
	 * {@link #parse(String, Optional)}.
	 * 
	 * @param report
	 *            The report String.
	 * @param reportPath
	 *            A path that is possibly usable to resolve relative paths in the
	 *            report or to identify a report format.
	 */
	protected abstract void parseReport(String report, Optional<String> reportPath) throws ReportParserException;

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		try {
			// tokenElementIndex is only set by init, so this asserts that init ran before infos
			// are requested.
			CCSMAssert.isNotNull(tokenElementIndex);
			return convertToImportInfos();
		} catch (StorageException e) {
			// Storage failures are rethrown as parser exceptions, keeping the cause, so callers
			// handle a single exception type.
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts the reported findings into
	 * {@link org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo}
	 * instances.
	 */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/** {@inheritDoc} */
	@SuppressWarnings("unused")
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// needs to be overridden by respective parsers
	}

	/**
	 * Checks whether a required external analysis tool is enabled in the given
	 * profile.
	 *
	 * @param analysisToolToBeChecked
	 *            The external analysis tool to be checked.
	 * @param analysisProfile
	 *            The analysis profile configuration for one project.
	 * @throws PreconditionFailedException
	 *             if analysisToolToBeChecked is not enabled in the analysis
	 *             profile.
	 */
	protected static void checkEnabledAnalysisTool(EAnalysisTool analysisToolToBeChecked,
			AnalysisProfile analysisProfile, String projectName) throws PreconditionFailedException {
		// The project name only appears in the error message; the check depends solely on the
		// profile's tool set.
		if (!analysisProfile.getTools().contains(analysisToolToBeChecked)) {
			throw new PreconditionFailedException("Upload failed. " + analysisToolToBeChecked.getName()
					+ " analysis is not enabled in the analysis configuration for project: " + projectName + ".");
		}
	}

	/**
	 * Create a finding that consists of given {@code ruleId}, {@code message} and
	 * {@code elementLocation}.
	 *
	 * @param ruleId
	 *            The rule id for the corresponding finding.
	 * @param groupName
	 *            The group name for the finding.
	 * @param categoryName
	 *            The category name for the finding.
	 * @param message
	 *            The finding message for the corresponding finding.
	 * @param elementLocation
	 *            The location of the finding.
	 * @return A {@link DetachedFinding} constructed with given attributes.
	 */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName,
			String message, ElementLocation elementLocation) {
		// The rule id is stored as a "Rule ID" property, not as the finding's group or category.
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, elementLocation);
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}
}
