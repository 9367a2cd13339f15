package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parser for JaCoCo XML coverage reports. The coverage is read per source file and keyed by the
 * qualified class name (package and file name without extension), which is resolved to a uniform
 * path through the type index.
 */
public class JaCoCoReportParser extends ClassNameMatchingCoverageReportParserBase {

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new JaCoCoReportHandler(retriever));
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Error parsing JaCoCo report. Content starting with '"
					+ StringUtils.getBeginning(report, 50) + "'", e);
		}
	}
}
