package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for XML coverage exports of XR.Baboon (the coverage tool for Mono/Xamarin applications).
 * The export lists the source files of the covered methods; an element naming a source file (in a
 * <code>file</code>, <code>filename</code>, <code>sourcefile</code> or <code>path</code> attribute)
 * applies to the line entries nested in it, which give a line (<code>line</code>,
 * <code>linenum</code> or <code>number</code>) and its hit count (<code>hits</code>,
 * <code>count</code> or <code>visits</code>). Lines with hits are covered, the others not; lines with
 * both become partially covered.
 */
public class XrBaboonReportParser extends CoverageReportParserBase {

	/** Attributes naming a source file. */
	private static final String[] FILE_ATTRIBUTES = { "file", "filename", "sourcefile", "path" };

	/** Attributes giving a line number. */
	private static final String[] LINE_ATTRIBUTES = { "line", "linenum", "number" };

	/** Attributes giving a hit count. */
	private static final String[] HIT_ATTRIBUTES = { "hits", "count", "visits" };

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new XrBaboonHandler(retriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error parsing XR.Baboon report. Content starting with '"
					+ StringUtils.getBeginning(report, 50) + "'", e);
		}
	}

	/** Returns the value of the first of the attributes that is present (ignoring case). */
	private static String getAttribute(Attributes attributes, String[] names) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.getLocalName(i);
			if (StringUtils.isEmpty(attributeName)) {
				attributeName = attributes.getQName(i);
			}
			for (String name : names) {
				if (name.equalsIgnoreCase(attributeName)) {
					return attributes.getValue(i);
				}
			}
		}
		return null;
	}

	/** SAX handler reading the files and lines. */
	private static class XrBaboonHandler extends DefaultHandler {

		/** The retriever to fill. */
		private final CoverageInfoRetriever retriever;

		/** The coverage of the innermost open file element, with the depth it was opened at. */
		private LineCoverageInfo currentCoverage;

		/** The element depth of the file element of {@link #currentCoverage}. */
		private int currentFileDepth = -1;

		/** The coverages of the enclosing open file elements, innermost first. */
		private final Deque<LineCoverageInfo> outerCoverages = new ArrayDeque<>();

		/** The element depths of the enclosing open file elements, innermost first. */
		private final Deque<Integer> outerFileDepths = new ArrayDeque<>();

		/** The current element depth. */
		private int depth = 0;

		/** Constructor. */
		private XrBaboonHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			depth++;
			String file = getAttribute(attributes, FILE_ATTRIBUTES);
			if (!StringUtils.isEmpty(file)) {
				if (currentCoverage != null) {
					outerCoverages.push(currentCoverage);
					outerFileDepths.push(currentFileDepth);
				}
				currentCoverage = retriever.getOrCreateLineCoverageInfo(file.trim().replace('\\', '/'));
				currentFileDepth = depth;
			}
			String line = getAttribute(attributes, LINE_ATTRIBUTES);
			String hits = getAttribute(attributes, HIT_ATTRIBUTES);
			if (currentCoverage == null || line == null || hits == null) {
				return;
			}
			try {
				int lineNumber = Integer.parseInt(line.trim());
				long hitCount = Long.parseLong(hits.trim());
				if (lineNumber > 0) {
					currentCoverage.addLineCoverage(lineNumber, hitCount > 0 ? ELineCoverage.FULLY_COVERED
							: ELineCoverage.NOT_COVERED);
				}
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid line or hit count (" + line + ", " + hits + ") in element " + qName,
						e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (depth == currentFileDepth) {
				if (outerCoverages.isEmpty()) {
					currentCoverage = null;
					currentFileDepth = -1;
				} else {
					currentCoverage = outerCoverages.pop();
					currentFileDepth = outerFileDepths.pop();
				}
			}
			depth--;
		}
	}
}
