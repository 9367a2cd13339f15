package com.melnevo.index.report.coverage;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for Cobertura XML coverage reports (also written by coverage.py, gcovr, OpenCppCoverage
 * and others). The line coverage of each <code>class</code> element is stored for its
 * <code>filename</code>: a line with hits is fully covered unless it is a branch whose
 * <code>condition-coverage</code> is below 100%, which makes it partially covered; lines without
 * hits are not covered. The per-method <code>lines</code> repeat the class lines and are skipped.
 */
public class CoberturaReportHandler extends DefaultHandler {

	/** Pattern of the condition coverage attribute, e.g. "50% (1/2)". */
	private static final Pattern CONDITION_COVERAGE_PATTERN = Pattern.compile("(\\d+)%\\s*\\((\\d+)/(\\d+)\\)");

	/** The retriever filled by this handler. */
	private final CoverageInfoRetriever retriever;

	/** Logger for problems in the report. */
	private final ILogger logger;

	/** The coverage of the current class' file, <code>null</code> outside classes. */
	private LineCoverageInfo currentCoverage;

	/** The nesting depth of <code>method</code> elements. */
	private int methodDepth = 0;

	/** Constructor. */
	public CoberturaReportHandler(CoverageInfoRetriever retriever, ILogger logger) {
		this.retriever = retriever;
		this.logger = logger;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// the coverage DTD referenced by Cobertura reports is not loaded
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "class":
			String fileName = attributes.getValue("filename");
			if (StringUtils.isEmpty(fileName)) {
				logger.warn("Cobertura class without file name: " + attributes.getValue("name"));
				currentCoverage = null;
			} else {
				currentCoverage = retriever.getOrCreateLineCoverageInfo(fileName.replace('\\', '/'));
			}
			break;
		case "method":
			methodDepth++;
			break;
		case "line":
			if (currentCoverage != null && methodDepth == 0) {
				handleLine(attributes);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (qName) {
		case "class":
			currentCoverage = null;
			break;
		case "method":
			methodDepth--;
			break;
		default:
			break;
		}
	}

	/** Stores the coverage of a line element. */
	private void handleLine(Attributes attributes) {
		int lineNumber;
		long hits;
		try {
			lineNumber = Integer.parseInt(attributes.getValue("number").trim());
			hits = Long.parseLong(attributes.getValue("hits").trim());
		} catch (NumberFormatException | NullPointerException e) {
			logger.warn("Ignoring Cobertura line with invalid number or hits: " + attributes.getValue("number"));
			return;
		}
		if (hits <= 0) {
			currentCoverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
		} else if (isPartiallyCoveredBranch(attributes)) {
			currentCoverage.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
		} else {
			currentCoverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
		}
	}

	/** Returns whether the line is a branch with conditions that were not all covered. */
	private static boolean isPartiallyCoveredBranch(Attributes attributes) {
		if (!"true".equalsIgnoreCase(attributes.getValue("branch"))) {
			return false;
		}
		String conditionCoverage = attributes.getValue("condition-coverage");
		if (conditionCoverage == null) {
			return false;
		}
		Matcher matcher = CONDITION_COVERAGE_PATTERN.matcher(conditionCoverage);
		if (!matcher.find()) {
			return false;
		}
		return !matcher.group(2).equals(matcher.group(3));
	}
}
