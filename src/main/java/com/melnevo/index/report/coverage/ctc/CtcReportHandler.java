package com.melnevo.index.report.coverage.ctc;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for Testwell CTC++ XML coverage reports (as written by <code>ctcxmlmerge</code>). The
 * coverage of each <code>file</code> element (attribute <code>name</code>) is read from the probes
 * nested in it: each element with a <code>line</code> attribute and execution counters. A probe
 * with true and false counters (a decision) covers its line fully if both outcomes were executed,
 * partially if only one was, and not at all otherwise; a probe with a single counter covers its
 * line if it was executed.
 */
public class CtcReportHandler extends DefaultHandler {

	/** The retriever filled by this handler. */
	private final CoverageInfoRetriever retriever;

	/** Description of the read report for messages. */
	private final String reportLocation;

	/** Logger for problems in the report. */
	private final ILogger logger;

	/** The coverage of the current file, <code>null</code> outside files. */
	private LineCoverageInfo currentCoverage;

	/** Constructor. */
	public CtcReportHandler(CoverageInfoRetriever retriever, String reportLocation, ILogger logger) {
		this.retriever = retriever;
		this.reportLocation = reportLocation;
		this.logger = logger;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("file".equals(qName)) {
			String name = attributes.getValue("name");
			if (StringUtils.isEmpty(name)) {
				throw new SAXException("File element without name in " + reportLocation);
			}
			currentCoverage = retriever.getOrCreateLineCoverageInfo(name.replace('\\', '/'));
			return;
		}
		if (currentCoverage == null || attributes.getValue("line") == null) {
			return;
		}
		handleProbe(qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("file".equals(qName)) {
			currentCoverage = null;
		}
	}

	/** Stores the coverage of a probe element. */
	private void handleProbe(String element, Attributes attributes) {
		Integer line = parseCount(attributes.getValue("line"));
		Integer trueCount = parseCount(firstNonNull(attributes.getValue("true_count"),
				attributes.getValue("true"), attributes.getValue("count"), attributes.getValue("executions")));
		Integer falseCount = parseCount(firstNonNull(attributes.getValue("false_count"), attributes.getValue("false")));
		if (line == null || line <= 0 || trueCount == null) {
			logger.debug("Ignoring CTC++ element " + element + " without line or counter in " + reportLocation);
			return;
		}
		ELineCoverage coverage;
		if (falseCount == null) {
			coverage = toCoverage(trueCount > 0, trueCount > 0);
		} else {
			coverage = toCoverage(trueCount > 0 && falseCount > 0, trueCount > 0 || falseCount > 0);
		}
		currentCoverage.addLineCoverage(line, coverage);
	}

	/** Returns the coverage for fully and at least partially executed probes. */
	private static ELineCoverage toCoverage(boolean fully, boolean partially) {
		if (fully) {
			return ELineCoverage.FULLY_COVERED;
		}
		if (partially) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/** Returns the first non-null value or <code>null</code>. */
	private static String firstNonNull(String... values) {
		for (String value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** Parses a non-negative number; <code>null</code> for missing or invalid values. */
	private static Integer parseCount(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
