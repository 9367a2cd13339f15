/*
 * Parses a Cobertura XML report string with SAX, letting a CoberturaReportHandler built from the
 * given retriever and the logger fill in the coverage.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parses Cobertura XML report. */
public class CoberturaReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CoberturaReportHandler(retriever, getLogger()));
		} catch (SAXException | IOException e) {
			// SAX and I/O failures are both rethrown as ReportParserException, so callers handle a
			// single checked exception type.
			throw new ReportParserException(e);
		}
	}
}
