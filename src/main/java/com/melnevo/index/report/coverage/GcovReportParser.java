package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for gcov coverage reports. Two forms are read (several files may be concatenated):
 * <ul>
 * <li>the annotated source (<code>*.gcov</code>): lines <code>count:line:source</code>, where the
 * source file is given by <code>-:0:Source:path</code>, "-" marks non-executable lines,
 * "#####"/"=====" unexecuted lines, and a count with a trailing "*" a line with unexecuted
 * blocks (partially covered);</li>
 * <li>the intermediate text format (<code>gcov -i</code>): <code>file:path</code> followed by
 * <code>lcount:line,count[,unexecuted_block]</code> entries.</li>
 * </ul>
 */
public class GcovReportParser extends CoverageReportParserBase {

	/** Pattern of an annotated source line. */
	private static final Pattern SOURCE_LINE_PATTERN = Pattern.compile("^\\s*([^:]+?):\\s*(\\d+):(.*)$");

	/** Prefix of the source file entry in the annotated source. */
	private static final String SOURCE_PREFIX = "Source:";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		LineCoverageInfo currentCoverage = null;
		int lineIndex = 0;
		for (String line : StringUtils.splitLinesAsList(report)) {
			lineIndex++;
			if (line.startsWith("file:")) {
				currentCoverage = retriever.getOrCreateLineCoverageInfo(normalize(line.substring("file:".length())));
				continue;
			}
			if (line.startsWith("lcount:")) {
				requireFile(currentCoverage, lineIndex);
				handleIntermediateLineCount(line.substring("lcount:".length()), currentCoverage, lineIndex);
				continue;
			}
			Matcher matcher = SOURCE_LINE_PATTERN.matcher(line);
			if (!matcher.matches()) {
				// branch, call and function summary lines, and other tool output
				continue;
			}
			String count = matcher.group(1).trim();
			int lineNumber = Integer.parseInt(matcher.group(2));
			String rest = matcher.group(3);
			if (lineNumber == 0) {
				if (rest.startsWith(SOURCE_PREFIX)) {
					currentCoverage = retriever.getOrCreateLineCoverageInfo(normalize(rest.substring(SOURCE_PREFIX
							.length())));
				}
				continue;
			}
			if (count.equals("-")) {
				continue;
			}
			requireFile(currentCoverage, lineIndex);
			currentCoverage.addLineCoverage(lineNumber, parseAnnotatedCount(count, lineIndex));
		}
	}

	/** Parses the count of an annotated source line. */
	private static ELineCoverage parseAnnotatedCount(String count, int lineIndex) throws ReportParserException {
		if (count.startsWith("#####") || count.startsWith("=====")) {
			return ELineCoverage.NOT_COVERED;
		}
		boolean hasUnexecutedBlocks = count.endsWith("*");
		String number = StringUtils.stripSuffix(count, "*");
		long executions = parseExecutions(number, lineIndex);
		if (executions <= 0) {
			return ELineCoverage.NOT_COVERED;
		}
		if (hasUnexecutedBlocks) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}

	/** Handles an lcount entry of the intermediate format. */
	private static void handleIntermediateLineCount(String entry, LineCoverageInfo coverage, int lineIndex)
			throws ReportParserException {
		String[] parts = entry.split(",");
		if (parts.length < 2) {
			throw new ReportParserException("Invalid gcov lcount entry in line " + lineIndex + ": " + entry);
		}
		int lineNumber = (int) parseExecutions(parts[0], lineIndex);
		long executions = parseExecutions(parts[1], lineIndex);
		boolean hasUnexecutedBlock = parts.length > 2 && parts[2].trim().equals("1");
		if (executions <= 0) {
			coverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
		} else if (hasUnexecutedBlock) {
			coverage.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
		} else {
			coverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
		}
	}

	/** Parses an execution count (gcov may abbreviate large ones, e.g. "1.2k"). */
	private static long parseExecutions(String number, int lineIndex) throws ReportParserException {
		String trimmed = number.trim();
		try {
			char last = trimmed.isEmpty() ? ' ' : Character.toLowerCase(trimmed.charAt(trimmed.length() - 1));
			if (last == 'k' || last == 'm' || last == 'g') {
				double value = Double.parseDouble(trimmed.substring(0, trimmed.length() - 1));
				// only the sign matters for coverage, so the magnitude is approximated
				return (long) Math.ceil(value * 1000);
			}
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid gcov execution count in line " + lineIndex + ": " + number, e);
		}
	}

	/** Fails if no source file was given before coverage entries. */
	private static void requireFile(LineCoverageInfo coverage, int lineIndex) throws ReportParserException {
		if (coverage == null) {
			throw new ReportParserException("gcov coverage in line " + lineIndex + " before any source file");
		}
	}

	/** Normalizes a path of the report. */
	private static String normalize(String path) {
		return path.trim().replace('\\', '/');
	}
}
