/*
 * Parses a CTC XML report string with SAX through a CtcReportHandler that fills the given
 * retriever, rethrowing SAX and I/O failures as ReportParserException.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.coverage.ctc.CtcReportHandler;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parser for CTC XML coverage reports. */
public class CtcReportParser extends CoverageReportParserBase {

	/**
	 * Fixed source label handed to the handler, since only the report text reaches this parser and
	 * not where it came from.
	 */
	private static final String UPLOADED_REPORT_LOCATION = "<uploaded report>";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CtcReportHandler(retriever,
					UPLOADED_REPORT_LOCATION, getLogger()));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
