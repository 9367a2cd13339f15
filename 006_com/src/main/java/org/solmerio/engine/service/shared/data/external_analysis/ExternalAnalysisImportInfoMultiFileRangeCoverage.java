package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.IntList;

/** Info for a multi file range coverage */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;
	private static final String COVERAGE_PROBE_INFO_PROPERTY = "coverageProbeInfo";
	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY)
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/**
	 * This is a primitive, so a JSON document without this property is read as false, which means
	 * complete coverage for the agent.
	 */
	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	/**
	 * Constructor
	 * 
	 * @param coverageUnitUniformPath
	 *            Corresponds to the {@link ICoverageUnit#getUniformPath} of the agent this coverage was collected
	 *            with.
	 * @param coverageProbeInfo
	 *            A map from files to a list of covered sections within those files. A section is a start and end line
	 *            in that file. A start and end line can have the same value if only one line is covered. A file can
	 *            have multiple such coverage probes.
	 * @param partOfPartialReport
	 *            Whether these are everything the agent covered or only part. Multiple agents may contain partial
	 *            coverage for executions that happened across all of them.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(
			@JsonProperty("uniformPath") String coverageUnitUniformPath,
			@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY) MultiFileRangeCoverageInfo coverageProbeInfo,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport) {
		super(coverageUnitUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return this.coverageProbeInfo;
	}

	/**
	 * The probe info object itself and the partial flag are handed to the result unchanged.
	 */
	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo, partOfPartialReport);
	}

	/**
	 * Converts the area-based coverage of this object into traditional line-based coverage and overlays it over the
	 * given previous coverage. Will overwrite existing coverage for lines present in this object.
	 */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> coverage) {

		// Only files that have covered entries are visited. A file listed only in the coverable
		// lines gets no entry in the map.
		for (Map.Entry<String, IntList> coveredRangesPerFile : coverageProbeInfo.getCoverage().entrySet()) {
			String uniformPath = coveredRangesPerFile.getKey();
			// An existing entry is reused, so earlier coverage of the file is kept. A new entry
			// takes the probe info's timestamp.
			LineCoverageInfo lineCoverageInfo = coverage.computeIfAbsent(uniformPath,
					path -> new LineCoverageInfo(coverageProbeInfo.getTimestamp(), false));

			// Each value in the list is added as one line number marked fully covered.
			for (int i = 0; i < coveredRangesPerFile.getValue().getSize(); ++i) {
				lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue().get(i), ELineCoverage.FULLY_COVERED);
			}
			// This must run after the covered lines are added. Otherwise coverable lines that are
			// actually covered would first be marked as not covered.
			addNotCoveredLinesFromKnownCoverableLines(uniformPath, lineCoverageInfo);
		}
	}

	/**
	 * Marks coverable lines that have no coverage yet as not covered. For example, covered lines 3
	 * and 5 with coverable lines 3, 4 and 5 mark only line 4 as not covered. A line that already
	 * has a value, including one from earlier coverage, keeps that value.
	 */
	private void addNotCoveredLinesFromKnownCoverableLines(String uniformPath, LineCoverageInfo lineCoverageInfo) {
		if (!coverageProbeInfo.getCoverableLines().containsKey(uniformPath)) {
			return;
		}
		IntList coverableLines = coverageProbeInfo.getCoverableLines().get(uniformPath);
		for (int i = 0; i < coverableLines.getSize(); ++i) {
			int coverableLine = coverableLines.get(i);
			if (lineCoverageInfo.getLineCoverage(coverableLine) == null) {
				lineCoverageInfo.addLineCoverage(coverableLine, ELineCoverage.NOT_COVERED);
			}
		}
	}
}
