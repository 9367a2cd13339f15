package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.report.coverage.CoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.string.StringUtils;

/** Parser for Testwise coverage data in the Simple testwise coverage format, see {@link TestwiseCoverageReport}. */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report,
					TestwiseCoverageReport.class);

			// Each test gets its own container keyed by uniform path; the metadata is set before
			// coverage so that tests without paths are still recorded.
			for (TestInfo test : testwiseCoverage.tests) {
				// create a container for the current test
				TestInfoContainer currentTestInfo = retriever.createTestwiseCoverageInfo(TestUniformPathUtils
						.convertToUniformPath(test.uniformPath).toString());
				currentTestInfo.setSourcePath(test.sourcePath);
				currentTestInfo.setContent(test.content);
				currentTestInfo.setDurationSeconds(test.duration);
				currentTestInfo.setResult(test.result);
				currentTestInfo.setMessage(test.message);

				// A test without a "paths" attribute keeps its metadata but gets no line coverage.
				if (test.paths == null) {
					// no coverage data recorded for this test
					continue;
				}

				// now record which lines of the test where hit
				for (PathCoverage path : test.paths) {
					for (FileCoverage file : path.files) {
						// The file name is joined to its directory path with a slash; for example,
						// path "src/a" and file "B.java" give "src/a/B.java".
						String sourceFile = StringUtils.addPrefix(file.fileName, "/", path.path);
						currentTestInfo.coverageInfo.addLineCoverage(sourceFile,
								parseLineNumbers(file.coveredLines));
					}
				}
			}
		} catch (SolmeRioException e) {
			// Deserialization failures are rethrown as the parser's own exception type so callers
			// handle a single error kind.
			throw new ReportParserException(e);
		}
	}

	/**
	 * Parses line ranges from a string of the form '1,2,3-5,8' which are translated to a {@link Range}.
	 */
	private static Set<Range> parseLineNumbers(String lineNumbersString) {
		// Each comma-separated entry is a single line or an inclusive range; for example, "1,3-5"
		// yields the ranges [1,1] and [3,5].
		String[] pairs = lineNumbersString.split(",");

		Set<Range> lineNumbers = new HashSet<>();

		for (String potentialLineRange : pairs) {
			String[] rangeBounds = potentialLineRange.split("-");
			// An entry like "1-2-3" splits into three parts and fails here before any number is
			// parsed.
			CCSMAssert.isTrue(rangeBounds.length == 1 || rangeBounds.length == 2,
					"Line number pattern " + potentialLineRange + " is invalid in: " + lineNumbersString);
			// A non-numeric entry throws NumberFormatException, which is not caught by the
			// surrounding SolmeRioException handler.
			int start = Integer.parseInt(rangeBounds[0]);
			if (rangeBounds.length == 2) {
				int end = Integer.parseInt(rangeBounds[1]);
				lineNumbers.add(new Range(start, end));
			} else {
				// A single line is stored as a range whose start and end are equal, so all entries
				// share one representation.
				lineNumbers.add(new Range(start, start));
			}
		}

		return lineNumbers;
	}

}
