package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for LCOV trace files (<code>lcov</code>, <code>genhtml</code> input; also written by
 * Istanbul, llvm-cov and others). Each record starts with <code>SF:path</code> and ends with
 * <code>end_of_record</code>; <code>DA:line,count</code> gives the execution count of a line and
 * <code>BRDA:line,block,branch,taken</code> its branches. An executed line with a branch that was
 * not taken is partially covered.
 */
public class LcovReportParser extends CoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		String currentFile = null;
		Map<Integer, Long> lineCounts = new HashMap<>();
		Map<Integer, Boolean> lineHasUntakenBranch = new HashMap<>();
		int lineIndex = 0;
		for (String rawLine : StringUtils.splitLinesAsList(report)) {
			lineIndex++;
			String line = rawLine.trim();
			if (line.startsWith("SF:")) {
				currentFile = line.substring(3).trim().replace('\\', '/');
				lineCounts.clear();
				lineHasUntakenBranch.clear();
			} else if (line.startsWith("DA:")) {
				requireFile(currentFile, lineIndex);
				String[] parts = line.substring(3).split(",");
				if (parts.length < 2) {
					throw new ReportParserException("Invalid LCOV line entry in line " + lineIndex + ": " + line);
				}
				lineCounts.merge(parseInt(parts[0], lineIndex), parseLong(parts[1], lineIndex), Long::sum);
			} else if (line.startsWith("BRDA:")) {
				requireFile(currentFile, lineIndex);
				String[] parts = line.substring(5).split(",");
				if (parts.length < 4) {
					throw new ReportParserException("Invalid LCOV branch entry in line " + lineIndex + ": " + line);
				}
				String taken = parts[3].trim();
				boolean untaken = taken.equals("-") || parseLong(taken, lineIndex) == 0;
				lineHasUntakenBranch.merge(parseInt(parts[0], lineIndex), untaken, Boolean::logicalOr);
			} else if (line.equals("end_of_record")) {
				requireFile(currentFile, lineIndex);
				storeRecord(retriever.getOrCreateLineCoverageInfo(currentFile), lineCounts, lineHasUntakenBranch);
				currentFile = null;
			}
			// all other entries (TN, FN, FNDA, LF, LH, BRF, BRH, ...) carry no line coverage
		}
		if (currentFile != null) {
			// tolerate a missing final end_of_record
			storeRecord(retriever.getOrCreateLineCoverageInfo(currentFile), lineCounts, lineHasUntakenBranch);
		}
	}

	/** Stores the line coverage of one record. */
	private static void storeRecord(LineCoverageInfo coverage, Map<Integer, Long> lineCounts,
			Map<Integer, Boolean> lineHasUntakenBranch) {
		for (Map.Entry<Integer, Long> entry : lineCounts.entrySet()) {
			int line = entry.getKey();
			if (entry.getValue() <= 0) {
				coverage.addLineCoverage(line, ELineCoverage.NOT_COVERED);
			} else if (lineHasUntakenBranch.getOrDefault(line, false)) {
				coverage.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
			} else {
				coverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
			}
		}
	}

	/** Fails if an entry is not within a record. */
	private static void requireFile(String currentFile, int lineIndex) throws ReportParserException {
		if (currentFile == null) {
			throw new ReportParserException("LCOV entry outside of a record (no SF) in line " + lineIndex);
		}
	}

	/** Parses an integer entry. */
	private static int parseInt(String value, int lineIndex) throws ReportParserException {
		return (int) parseLong(value, lineIndex);
	}

	/** Parses a long entry. */
	private static long parseLong(String value, int lineIndex) throws ReportParserException {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid number '" + value + "' in LCOV line " + lineIndex, e);
		}
	}
}
