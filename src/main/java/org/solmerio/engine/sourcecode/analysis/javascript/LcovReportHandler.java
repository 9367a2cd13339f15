package org.solmerio.engine.sourcecode.analysis.javascript;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows handling a report in the lcov format. Only the "SF:" and "DA:" lines
 * are evaluated.
 */
public class LcovReportHandler {
	
	private static final String SF = "SF:";
	private static final String DA = "DA:";
	
	private final CoverageInfoRetriever lineCoverageInfoRetriever;
	
	/** The relative path of the file that is currently processed. */ 
	private String currentFile = null;
	
	/** Cosntructor. */
	public LcovReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/**
	 * Handles the an lcov format report. Adds all relevant information to
	 * {@link #lineCoverageInfoRetriever}.
	 */
	public void handleReport(String report) throws SolmeRioException {
		List<String> reportLines = StringUtils.splitLinesAsList(report);

		// The index passed on is zero-based, so error messages count report lines from 0.
		for (int i = 0; i < reportLines.size(); i++) {
			processReportLine(reportLines.get(i), i);
		}
	}

	private void processReportLine(String reportLineContent, int reportLineNumber) throws SolmeRioException {
		// Lines other than SF and DA are ignored; an SF line applies to every following DA line
		// until the next SF line.
		if (reportLineContent.startsWith(SF)) {
			currentFile = getSourceFile(reportLineContent);

		} else if ( reportLineContent.startsWith(DA)) {
			// A DA line before any SF line has no file to attach to and aborts the whole report.
			requireCurrentFile(reportLineNumber);
			processCoverageInfoLine(reportLineContent, reportLineNumber);
		}
	}


	private void processCoverageInfoLine(
			String coverageInfoLine, int reportLineNumber) throws SolmeRioException {
		String coverageInfo = StringUtils.stripPrefix(coverageInfoLine, DA);
		coverageInfo = coverageInfo.trim();
		
		// The limit of 3 keeps an optional checksum field, as in "DA:3,1,abc", apart from the
		// count. A line without a comma throws ArrayIndexOutOfBoundsException, not
		// SolmeRioException.
		String[] coverageParts = coverageInfo.split(",", 3);
		
	    // The cast truncates values beyond the int range without an error.
	    int line = (int)parseNumber(coverageParts[0], "line number", reportLineNumber);
		long executionCount = parseNumber(coverageParts[1], "execution count", reportLineNumber);
			
		lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(currentFile).
			addLineCoverage(line, getLineCoverage(executionCount));
	}

	/**
	 * Throws a SolmeRioException if the {@link #currentFile} has not
	 * been set yet. 
	 */
	private void requireCurrentFile(
			int reportLineNumber) throws SolmeRioException {
		if ( currentFile == null ) {
			throw new SolmeRioException("Parse error. No file for coverage info in line " + reportLineNumber);
		}
	}

	/** 
	 * Returns the file path part of the a line containing source file information. 
	 */
	private static String getSourceFile(String sourceFileLine) {
		// For example, "SF: ./src/a.js" becomes "src/a.js".
		String sourceFile = StringUtils.stripPrefix(sourceFileLine, SF).trim();
		// strip a leading "./"
		return StringUtils.stripPrefix(sourceFile, "./");
	}

	/**
	 * Maps the {@code executionCount} to a {@link ELineCoverage}.
	 * Only the fully covered and not covered cases are used.
	 */
	private static ELineCoverage getLineCoverage(long executionCount) {
		// Any positive count, for example 1 or 500, counts as fully covered; zero or a negative
		// count counts as not covered.
		if ( executionCount > 0 ) {
			return ELineCoverage.FULLY_COVERED;
		}
		
		return ELineCoverage.NOT_COVERED;
	}

	/**
	 * Parses s as a number, throws exception if this fails.
	 * @return the parsed number 
	 */	
	private static long parseNumber(
			String s, String numberName, int lineNumber) throws SolmeRioException {
		try {
			// Surrounding whitespace is not trimmed here, so "DA:3, 1" fails on " 1".
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Parser error. Expected " + numberName + " in line " + lineNumber + ". "
					+ e.getMessage());
		}
	}

}
