package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for the simple coverage format: a line with a file path is followed by the covered lines
 * of that file, one line number or range (<code>3-5</code>) per line, or several separated by
 * commas. Empty lines and lines starting with <code>#</code> are ignored.
 */
public class SimpleCoverageReportParser extends CoverageReportParserBase {

	/** Pattern of a line holding line numbers and ranges. */
	private static final Pattern LINE_RANGES_PATTERN = Pattern.compile("\\s*\\d+(\\s*-\\s*\\d+)?(\\s*,\\s*\\d+(\\s*-\\s*\\d+)?)*\\s*");

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		LineCoverageInfo currentCoverage = null;
		int lineIndex = 0;
		for (String line : StringUtils.splitLinesAsList(report)) {
			lineIndex++;
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			if (!LINE_RANGES_PATTERN.matcher(trimmed).matches()) {
				currentCoverage = retriever.getOrCreateLineCoverageInfo(trimmed.replace('\\', '/'));
				continue;
			}
			if (currentCoverage == null) {
				throw new ReportParserException("Covered lines before any file path in line " + lineIndex);
			}
			for (String range : trimmed.split(",")) {
				addRange(currentCoverage, range.trim(), lineIndex);
			}
		}
	}

	/** Marks the lines of the range as covered. */
	private static void addRange(LineCoverageInfo coverage, String range, int lineIndex) throws ReportParserException {
		String[] bounds = range.split("\\s*-\\s*");
		int start = Integer.parseInt(bounds[0]);
		int end = start;
		if (bounds.length == 2) {
			end = Integer.parseInt(bounds[1]);
		}
		if (start < 1 || end < start) {
			throw new ReportParserException("Invalid line range '" + range + "' in line " + lineIndex);
		}
		for (int line = start; line <= end; line++) {
			coverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
		}
	}
}
