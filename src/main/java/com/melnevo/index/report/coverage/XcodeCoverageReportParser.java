package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for Xcode coverage as written by <code>xcrun xccov view --archive</code>: for each file a
 * line with its path followed by a colon, then one line <code>number: count</code> per source line,
 * where "*" marks non-executable lines. A line with execution count may be followed by its
 * sub-ranges <code>(column, length, count)</code>; an executed line with an unexecuted sub-range is
 * partially covered.
 */
public class XcodeCoverageReportParser extends CoverageReportParserBase {

	/** Pattern of a line's coverage, optionally opening a sub-range list ("["). */
	private static final Pattern LINE_PATTERN = Pattern.compile("^\\s*(\\d+):\\s*(\\*|\\d+)\\s*(\\[)?\\s*$");

	/** Pattern of a sub-range entry. */
	private static final Pattern SUB_RANGE_PATTERN = Pattern.compile("^\\s*\\(\\s*\\d+\\s*,\\s*\\d+\\s*,\\s*(\\d+)\\s*\\)\\s*,?\\s*$");

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		LineCoverageInfo currentCoverage = null;
		int currentLine = -1;
		boolean currentLineExecuted = false;
		boolean currentLineHasUnexecutedRange = false;
		int lineIndex = 0;
		for (String line : StringUtils.splitLinesAsList(report)) {
			lineIndex++;
			if (line.trim().isEmpty() || line.trim().equals("]")) {
				continue;
			}
			Matcher lineMatcher = LINE_PATTERN.matcher(line);
			Matcher subRangeMatcher = SUB_RANGE_PATTERN.matcher(line);
			if (lineMatcher.matches()) {
				if (currentCoverage == null) {
					throw new ReportParserException("Xcode line coverage before any file in line " + lineIndex);
				}
				flushLine(currentCoverage, currentLine, currentLineExecuted, currentLineHasUnexecutedRange);
				currentLine = -1;
				if (!lineMatcher.group(2).equals("*")) {
					currentLine = Integer.parseInt(lineMatcher.group(1));
					currentLineExecuted = Long.parseLong(lineMatcher.group(2)) > 0;
					currentLineHasUnexecutedRange = false;
				}
			} else if (subRangeMatcher.matches()) {
				if (Long.parseLong(subRangeMatcher.group(1)) == 0) {
					currentLineHasUnexecutedRange = true;
				}
			} else if (line.trim().endsWith(":")) {
				if (currentCoverage != null) {
					flushLine(currentCoverage, currentLine, currentLineExecuted, currentLineHasUnexecutedRange);
				}
				currentLine = -1;
				String path = StringUtils.stripSuffix(line.trim(), ":");
				currentCoverage = retriever.getOrCreateLineCoverageInfo(path.replace('\\', '/'));
			} else {
				throw new ReportParserException("Unexpected content in Xcode coverage report in line " + lineIndex
						+ ": " + StringUtils.getBeginning(line, 100));
			}
		}
		if (currentCoverage != null) {
			flushLine(currentCoverage, currentLine, currentLineExecuted, currentLineHasUnexecutedRange);
		}
	}

	/** Stores the coverage of the line (if it is executable). */
	private static void flushLine(LineCoverageInfo coverage, int line, boolean executed, boolean hasUnexecutedRange) {
		if (line < 1) {
			return;
		}
		if (!executed) {
			coverage.addLineCoverage(line, ELineCoverage.NOT_COVERED);
		} else if (hasUnexecutedRange) {
			coverage.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
		} else {
			coverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
		}
	}
}
