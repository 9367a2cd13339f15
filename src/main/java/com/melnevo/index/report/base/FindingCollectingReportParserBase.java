package com.melnevo.index.report.base;

import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for report parsers that collect findings per uniform path. */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** Findings by uniform path. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	/**
	 * Raw report text kept only so the empty-findings warning can quote its first 200 characters;
	 * set by initializeState before conversion.
	 */
	private String reportContent;

	/**
	 * Adds an empty uniform path to findings map. This would ensure that an empty results list is uploaded for this
	 * file (as there are no findings within it).
	 */
	protected final void initializeFindingsListForPath(String uniformPath) {
		// Registers the path with an empty list so a file without findings still yields an import
		// entry, which can clear earlier findings; an existing list is left untouched.
		findingsByPath.computeIfAbsent(uniformPath, o -> new ArrayList<>());
	}

	/**
	 * Adds a finding to the collection of findings for the given path.
	 */
	protected final void addFindingForPath(String path, DetachedFinding finding) {
		// Creates the list on first use, so callers need not call initializeFindingsListForPath
		// first; duplicate findings are kept as separate entries.
		findingsByPath.computeIfAbsent(path, o -> new ArrayList<>()).add(finding);
	}

	@Override
	public void initializeState(String report, Optional<String> reportPath) {
		this.reportContent = report;
	}

	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		collectFindings();
		// Only an entirely empty map triggers the warning; a path registered with an empty list
		// counts as a result and suppresses it.
		if (findingsByPath.isEmpty() && !expectEmptyFindings()) {
			getLogger().warn(
					"No findings found. Please check report format: " + StringUtils.getBeginning(reportContent, 200));
		}
		// One import info per uniform path, including paths with empty lists; iteration order
		// follows the HashMap and is not stable.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(findingsByPath.entrySet(),
						entry -> (ExternalAnalysisImportInfo) new ExternalAnalysisImportInfoFindings(entry.getKey(),
								entry.getValue())));
	}

	/**
	 * Processes the report and adds findings to it.
	 */
	protected abstract void collectFindings() throws StorageException;

	/**
	 * Whether or not we expect an empty report to come in. For some tools, this should never happen, but for others, it
	 * may be expected (e.g. because an empty report signals "no defects found"). In the first case, we want to log a
	 * warning if we receive an empty report. To do so, return false. In the second case, return true.
	 */
	protected boolean expectEmptyFindings() {
		return false;
	}

	/** Creates a line finding. */
	protected static DetachedFinding createLineFinding(int lineNumber, String uniformPath, String ruleId,
			String categoryName, String message) {
		// Line numbers below 1, such as 0 or negative values from a tool, are clamped to line 1 so
		// the location stays valid.
		if (lineNumber < 1) {
			lineNumber = 1;
		}

		ElementLocation location = createLineLocation(uniformPath, lineNumber);
		// The rule id is passed twice, serving as both the finding type id and the rule id.
		return createFindingWithLocation(ruleId, ruleId, categoryName, message, location);
	}

	/** Creates a {@link TextRegionLocation} for the given line. */
	protected static TextRegionLocation createLineLocation(String uniformPath, int lineNumber) {
		return createLineLocation(uniformPath, lineNumber, lineNumber);
	}

	/** Creates a {@link TextRegionLocation} for the given lines. */
	protected static TextRegionLocation createLineLocation(String uniformPath, int startLineNumber, int endLineNumber) {
		// Offsets of -1 mark the region as line based only; start and end lines are inclusive and
		// taken as given without range checks.
		return new TextRegionLocation(uniformPath, uniformPath, -1, -1, startLineNumber, endLineNumber);
	}
}
