package com.melnevo.index.report.generic;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IExternalFindingGroupParser;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Parser implementation for import of external findings in Teamscales generic format. */
public class GenericExternalFindingsParser extends ReportParserBase implements IExternalFindingGroupParser {

	/**
	 * Messages longer than this many characters are cut to their first 2000 characters when the
	 * finding is created.
	 */
	private static final int FINDING_MESSAGE_LENGTH_THRESHOLD = 2000;

	private ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/** Currently parsed content */
	private ExternalAnalysisImportInfos result;

	/** The message manager that creates the category type of the finding we import */
	private ExternalAnalysisToolMessageManager messageManager;

	@Override
	public void setExternalFindingsGroupDescriptionIndex(ExternalFindingsGroupDescriptionIndex index) {
		externalFindingsGroupDescriptionIndex = index;
	}

	@Override
	protected void resetState() {
		result = null;
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			ExternalFindingFileData[] externalFindingData =
					JsonUtils.deserializeFromJsonWithNullCheck(report, ExternalFindingFileData[].class);
			result = extractFindings(externalFindingData);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	/** Extracts the findings for the parsed findings. */
	private ExternalAnalysisImportInfos extractFindings(ExternalFindingFileData[] externalFindingData)
			throws StorageException, ReportParserException {
		// The message manager is built lazily on first extraction and then reused for every later
		// report this parser instance handles, so the group description index must be set before
		// the first parse.
		if (this.messageManager == null) {
			this.messageManager = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.CUSTOM,
					externalFindingsGroupDescriptionIndex.getDescriptions());
		}

		ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();
		CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();

		// Entries are validated one by one as they are processed, so an invalid entry throws after
		// earlier entries were already resolved.
		for (ExternalFindingFileData fileData : externalFindingData) {
			fileData.validate();

			String uploadedPath = fileData.getPath();
			// The reported path may be only a suffix; when no best match exists the reported path
			// is kept unchanged.
			Optional<String> lookedupPath = pathLookupIndex.lookupBestMatchForPath(uploadedPath);
			String path = lookedupPath.orElse(uploadedPath);

			List<DetachedFinding> findings = getFindings(messageManager, fileData, path);
			ExternalAnalysisImportInfoFindings externalFindings = new ExternalAnalysisImportInfoFindings(
					path, findings, fileData.getContent());

			// Several uploads may resolve to the same (case-insensitive) path. Merge them into one result.
			if (resultsByPath.containsKey(path)) {
				getLogger().warn(
						"Received multiple uploads for '" + path + "' (Report path: " + uploadedPath
								+ "). Same report uploaded twice or maybe the paths only differ in casing? "
								+ "Attempting to merge findings.");
				// The merged entry was already added to the result, so merging into it updates the
				// returned infos without adding a second entry.
				resultsByPath.get(path).mergeFindings(externalFindings);
			} else {
				result.addInfo(externalFindings);
				resultsByPath.put(path, externalFindings);
			}
		}

		return result;
	}

	/**
	 * Returns a list of external findings for a given findings list from the external analysis tool.
	 *
	 * @throws ReportParserException if encountering a malformed finding.
	 */
	private List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger,
											  ExternalFindingFileData externalFindingFileData, String path)
			throws ReportParserException {
		List<DetachedFinding> findings = new ArrayList<>();

		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			if (externalFindingData != null) {
				findings.add(createFinding(path, externalFindingData, messageManger));
			} else {
				// should never happen, we just ignore it if it does
				getLogger().warn("Unexpected external finding null.");
			}
		}

		return findings;
	}

	/**
	 * @param path                  is the path where the finding is from
	 * @param externalFindingData   is a finding reported by an external analysis tool
	 * @param messageManger         is the message manager that creates the type of external findings that we import
	 * @return finding object from external finding data found in given path
	 * @throws ReportParserException if the external finding data has not a structure we expect
	 */
	private static DetachedFinding createFinding(String path, ExternalFindingData externalFindingData,
												 ExternalAnalysisToolMessageManager messageManger)
			throws ReportParserException {
		checkTypeIdAndMessagePresent(externalFindingData);

		ElementLocation location;
		// Offsets win only when both are present; missing lines then default to 0 through
		// handleNull.
		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			location = new TextRegionLocation(path, path, externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(), handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			// With only a start line, the region covers that single line, e.g. start 12 and no end
			// gives lines 12 to 12.
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			// Offsets of -1 mark that no character offsets are known for this line-based region.
			location = new TextRegionLocation(path, path, -1, -1, externalFindingData.getStartLine(), endLine);
		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path, path);
		} else {
			// Without any positional data the finding is attached to the whole file.
			location = new ElementLocation(path, path);
		}

		return createFinding(externalFindingData, location, messageManger);
	}

	/**
	 * @param externalFindingData a finding imported from an external analysis tool
	 * @param location            of the finding
	 * @return detached finding of the corresponding (external) finding
	 */
	private static DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location,
												 ExternalAnalysisToolMessageManager messageManger) {
		// The message is known to be non-empty here because checkTypeIdAndMessagePresent ran
		// first.
		String message = externalFindingData.getMessage().substring(0,
				Math.min(externalFindingData.getMessage().length(), FINDING_MESSAGE_LENGTH_THRESHOLD));
		DetachedFinding detachedFinding = new DetachedFinding(externalFindingData.getFindingTypeId(),
				messageManger.getFindingCategoryName(), message, location, externalFindingData.getAssessment(),
				externalFindingData.getProperties());
		return detachedFinding;
	}

	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws ReportParserException {
		// Type id and message are both required; an empty string counts as missing just like null.
		if (StringUtils.isEmpty(externalFindingData.getFindingTypeId()) || StringUtils.isEmpty(externalFindingData
				.getMessage())) {
			throw new ReportParserException("Finding data is not complete: " + externalFindingData);
		}
	}

	/**
	 * Maps an absent line number to 0.
	 */
	private static int handleNull(Integer line) {
		if (line == null) {
			return 0;
		}
		return line;
	}
}
