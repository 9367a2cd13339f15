/*
 * Reads a dotCover XML report in two passes: first it maps each file index to a normalized file
 * name, then it walks every Statement, resolves its file through that map and records its line
 * range in the retriever as covered or not covered. Statements naming an unknown index are logged
 * and skipped rather than failing the whole report.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parser for JetBrains dotCover detailed XML reports: the files are listed in
 * <code>FileIndices/File</code> (<code>Index</code>, <code>Name</code>), and each
 * <code>Statement</code> gives its <code>FileIndex</code>, <code>Line</code>,
 * <code>EndLine</code> and whether it is <code>Covered</code>. Lines with covered and uncovered
 * statements become partially covered.
 */
public class DotCoverReportParser extends CoverageReportParserBase {

	/** The format name for messages. */
	private static final String FORMAT = "dotCover";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		Document document = XmlCoverageReportUtils.parse(report, FORMAT);
		Map<String, String> fileNamesByIndex = new HashMap<>();
		for (Element fileIndices : XmlCoverageReportUtils.descendants(document, "FileIndices")) {
			for (Element file : XmlCoverageReportUtils.descendants(fileIndices, "File")) {
				// A repeated Index keeps the name of the last File element that has it.
				fileNamesByIndex.put(file.getAttribute("Index"), XmlCoverageReportUtils.normalizePath(file
						.getAttribute("Name")));
			}
		}

		// The index map must be complete before this loop starts, so the two passes must stay in
		// this order.
		for (Element statement : XmlCoverageReportUtils.descendants(document, "Statement")) {
			String fileName = fileNamesByIndex.get(statement.getAttribute("FileIndex"));
			if (fileName == null) {
				getLogger().warn("Ignoring " + FORMAT + " statement of unknown file index " + statement.getAttribute(
						"FileIndex"));
				continue;
			}
			int start = XmlCoverageReportUtils.parseInt(statement.getAttribute("Line"), "Line", FORMAT);
			int end = start;
			if (statement.hasAttribute("EndLine")) {
				end = XmlCoverageReportUtils.parseInt(statement.getAttribute("EndLine"), "EndLine", FORMAT);
			}
			ELineCoverage coverage = ELineCoverage.NOT_COVERED;
			// A missing Covered attribute reads as an empty string, which parseBoolean treats as
			// false, so such statements count as not covered.
			if (Boolean.parseBoolean(statement.getAttribute("Covered"))) {
				coverage = ELineCoverage.FULLY_COVERED;
			}
			XmlCoverageReportUtils.addLines(retriever.getOrCreateLineCoverageInfo(fileName), start, end, coverage);
		}
	}
}
