package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parser for line coverage reports of Atlassian Clover Coverage Tool. Reports have to be exported in
 * XML format.
 */
public class CloverCoverageReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String content, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// A fresh handler is created per call; all coverage goes straight into the given
			// retriever.
			XMLUtils.parseSAX(XMLUtils.toInputSource(content), new CloverReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			// Both XML and read errors are wrapped, quoting only the first 50 characters of the
			// report.
			throw new ReportParserException("Error parsing coverage report. " + "Content starting with '"
					+ StringUtils.getBeginning(content, 50) + "'", e);
		}
	}
}
