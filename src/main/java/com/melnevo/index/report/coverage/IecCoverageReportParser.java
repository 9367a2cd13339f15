package com.melnevo.index.report.coverage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses IEC coverage reports.
 * 
 * The reports have the following format:
 * <ol>
 * <li>One header line, which is skipped
 * <li>An arbitrary number of covered regions, each stored in one line
 * </ol>
 * Empty lines and lines starting with "md5" are skipped; other lines that do not match are logged as warnings.
 * Each covered line is in the following format:
 * <code>1.  (&lt;covered start row&gt;/443) - (&lt;covered end row&gt;/443) &lt;Path&gt;</code>
 * <i>Example:</i>
 * <code>317.	(7/443) - (36/443)	C:\projects\sample\src\main\Example.java</code>
 */
public class IecCoverageReportParser extends CoverageReportParserBase {

	private static final Pattern PATTERN = Pattern
			.compile("\\d+\\.\\s*\\((\\d+)/\\d+\\)\\s*-\\s*\\((\\d+)/\\d+\\)\\s+([^\\s]+)");
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) {
		List<String> lines = StringUtils.splitLinesAsList(report);
		for (int lineNumber = 0; lineNumber < lines.size(); ++lineNumber) {
			String line = lines.get(lineNumber).trim();

			// skip header, empty and md5 lines
			if (lineNumber == 0 || StringUtils.isEmpty(line) || line.startsWith("md5")) {
				continue;
			}

			Matcher matcher = PATTERN.matcher(line);
			if (!matcher.matches()) {
				getLogger().warn("Could not parse line " + (lineNumber + 1) + " which is not in expected format!");
				continue;
			}
			int startLine = Integer.parseInt(matcher.group(1));
			int endLine = Integer.parseInt(matcher.group(2));
			String path = matcher.group(3);
			path = path.replace('\\', '/');

			LineCoverageInfo coverageInfo = retriever.getOrCreateLineCoverageInfo(path);
			for (int i = startLine; i <= endLine; ++i) {
				coverageInfo.addLineCoverage(i, ELineCoverage.FULLY_COVERED);
			}
		}
	}

}
