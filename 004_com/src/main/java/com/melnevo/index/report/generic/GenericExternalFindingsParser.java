/*
 * Turns a JSON array of per-file finding records into import infos, one per uniform path.
 * parseReport deserializes the array and stores the built result, which convertToImportInfos later
 * returns unchanged; resetState clears it before each parse. Each record's path is mapped through
 * the path lookup index, falling back to the uploaded path. Each finding gets a location chosen by
 * which position fields are set. Records that land on the same path, compared case-insensitively,
 * are merged into the first one.
 */
package com.melnevo.index.report.generic;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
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
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the default melnevo external findings format
 */
public class GenericExternalFindingsParser extends ReportParserBase {

	/** The threshold that is used to limit the length of a finding message. */
	private static final int FINDING_MESSAGE_LENGTH_THRESHOLD = 2000;

	/**
	 * Created on the first extraction for the CUSTOM tool and kept across parses, since resetState
	 * leaves it alone.
	 */
	private ExternalAnalysisToolMessageManager messageManager;
	/**
	 * Holds the outcome of the latest parse; it is null until parseReport succeeds.
	 */
	private ExternalAnalysisImportInfos result;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		result = null;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// A SolmeRioException from deserialization or extraction is rethrown wrapped in a
			// ReportParserException.
			ExternalFindingFileData[] externalFindingData = JsonUtils.deserializeFromJsonWithNullCheck(report,
					ExternalFindingFileData[].class);
			result = extractFindings(externalFindingData);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	private ExternalAnalysisImportInfos extractFindings(ExternalFindingFileData[] externalFindingData)
			throws StorageException, ReportParserException {
		if (messageManager == null) {
			messageManager = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.CUSTOM,
					externalFindingsGroupDescriptionIndex.getDescriptions());
		}

		ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();
		// Keyed case-insensitively, so 'src/A.java' and 'SRC/a.java' share one entry and the
		// second record's findings merge into the first.
		CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();
		for (ExternalFindingFileData fileData : externalFindingData) {
			fileData.validate();

			String uploadedPath = fileData.getPath();
			// An uploaded path that the index cannot match is kept as given rather than dropped.
			Optional<String> lookedupPath = pathLookupIndex.lookupBestMatchForPath(uploadedPath);
			String path = lookedupPath.orElse(uploadedPath);
			List<DetachedFinding> findings = getFindings(messageManager, fileData, path);
			ExternalAnalysisImportInfoFindings externalFindings = new ExternalAnalysisImportInfoFindings(path, findings,
					fileData.getContent());
			if (resultsByPath.containsKey(path)) {
				getLogger().warn("Received multiple uploads for '" + path + "' (Report path: " + uploadedPath
						+ "). Same report uploaded twice or maybe the paths only differ in casing? Attempting to merge findings.");
				resultsByPath.get(path).mergeFindings(externalFindings);
			} else {
				// Only the first info for a path is added to the result; later records for that
				// path reach it through mergeFindings on this same object.
				result.addInfo((ExternalAnalysisImportInfo) externalFindings);
				resultsByPath.put(path, externalFindings);
			}
		}
		return result;
	}

	private List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger,
			ExternalFindingFileData externalFindingFileData, String path) throws ReportParserException {
		List<DetachedFinding> findings = new ArrayList<>();
		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			// Null entries in a file's findings array are skipped with a warning instead of
			// failing the upload.
			if (externalFindingData != null) {
				findings.add(createFinding(path, externalFindingData, messageManger));
			} else {
				getLogger().warn("Unexpected external finding null.");
			}
		}
		return findings;
	}

	private static DetachedFinding createFinding(String path, ExternalFindingData externalFindingData,
			ExternalAnalysisToolMessageManager messageManger) throws ReportParserException {
		// A single incomplete finding throws, which aborts the whole report, not just this entry.
		checkTypeIdAndMessagePresent(externalFindingData);
		ElementLocation location;
		// Location precedence: when both offsets are set, the result is an offset region whose
		// missing lines become 0. Otherwise a start line gives a line-only region with offsets -1.
		// Otherwise a non-empty identifier gives a qualified-name location. Failing all of these,
		// the finding covers the whole file.
		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			location = new TextRegionLocation(path, path, externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(), handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			location = new TextRegionLocation(path, path, -1, -1, externalFindingData.getStartLine(), endLine);
		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path, path);
		} else {
			location = new ElementLocation(path, path);
		}
		return createFinding(externalFindingData, location, messageManger);
	}

	private static DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location,
			ExternalAnalysisToolMessageManager messageManger) {
		// Messages are cut to 2000 characters, so a 2500-character message keeps only its first
		// 2000; shorter ones pass unchanged.
		String message = externalFindingData.getMessage().substring(0,
				Math.min(externalFindingData.getMessage().length(), FINDING_MESSAGE_LENGTH_THRESHOLD));
		DetachedFinding detachedFinding = new DetachedFinding(externalFindingData.getFindingTypeId(),
				messageManger.getFindingCategoryName(), message, location, externalFindingData.getAssessment(),
				externalFindingData.getProperties());
		return detachedFinding;
	}

	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws ReportParserException {
		// Both the type id and the message are required, since they become the finding's type and
		// text and the message is truncated below.
		if (StringUtils.isEmpty(externalFindingData.getFindingTypeId())
				|| StringUtils.isEmpty(externalFindingData.getMessage())) {
			throw new ReportParserException("Finding data is not complete: " + externalFindingData);
		}
	}

	/**
	 * Used only for the line numbers of offset-based regions, where a missing line is stored as 0.
	 */
	private static int handleNull(Integer line) {
		if (line == null) {
			return 0;
		}
		return line;
	}

}
