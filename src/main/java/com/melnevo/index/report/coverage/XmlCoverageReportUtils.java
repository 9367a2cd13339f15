package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Helpers for the coverage parsers that read XML reports into a DOM tree. */
/* package */ final class XmlCoverageReportUtils {

	/** Utility class. */
	private XmlCoverageReportUtils() {
	}

	/** Parses the report into a DOM document. */
	static Document parse(String report, String formatName) throws ReportParserException {
		try {
			return XMLUtils.parse(XMLUtils.toInputSource(report));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error parsing " + formatName + " report. Content starting with '"
					+ StringUtils.getBeginning(report, 50) + "'", e);
		}
	}

	/** Returns all descendant elements of the node with the given tag name, in document order. */
	static List<Element> descendants(Element element, String tagName) {
		return XMLUtils.elementNodes(element.getElementsByTagName(tagName));
	}

	/** Returns all elements of the document with the given tag name, in document order. */
	static List<Element> descendants(Document document, String tagName) {
		return XMLUtils.elementNodes(document.getElementsByTagName(tagName));
	}

	/** Returns the text of the first child element with the given name or <code>null</code>. */
	static String childText(Element element, String childName) {
		Element child = XMLUtils.getNamedChild(element, childName);
		if (child == null) {
			return null;
		}
		return child.getTextContent().trim();
	}

	/** Parses an integer attribute or child text; fails for missing or invalid values. */
	static int parseInt(String value, String what, String formatName) throws ReportParserException {
		if (value == null) {
			throw new ReportParserException("Missing " + what + " in " + formatName + " report");
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid " + what + " '" + value + "' in " + formatName + " report", e);
		}
	}

	/** Adds the coverage to all lines from start to end (inclusive). */
	static void addLines(LineCoverageInfo coverage, int startLine, int endLine, ELineCoverage lineCoverage) {
		for (int line = Math.max(1, startLine); line <= Math.max(startLine, endLine); line++) {
			coverage.addLineCoverage(line, lineCoverage);
		}
	}

	/** Normalizes a file path of a report. */
	static String normalizePath(String path) {
		return path.trim().replace('\\', '/');
	}
}
