/*
 * Reads Clover XML coverage with a SAX callback: each "file" element fetches or creates the
 * LineCoverageInfo keyed by its name attribute and makes it current, and each later "line" element
 * records its line as fully covered when its count is above zero and as not covered otherwise. A
 * "line" element must come after a "file" element, because the current coverage starts out null.
 */
package com.melnevo.index.report.coverage;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * Reads coverage reports created by Atlassian Clover Coverage Tool in XML format.
 */
public class CloverReportHandler extends OfflineSaxHandlerBase {

	private static final String FILE_ELEMENT = "file";
	private static final String LINE_ELEMENT = "line";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String LINE_NUMBER_ATTRIBUTE = "num";
	private static final String COUNT_ATTRIBUTE = "count";

	/**
	 * Set once in the constructor, after the non-null assertion.
	 */
	private CoverageInfoRetriever lineCoverageInfoRetriever;
	private LineCoverageInfo currentLineCoverage;

	/**
	 * Creates a handler that writes the parsed line coverage to the given retriever, which provides a
	 * {@link LineCoverageInfo} per file via {@link CoverageInfoRetriever#getOrCreateLineCoverageInfo(String)}.
	 */
	public CloverReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case FILE_ELEMENT:
			String fileName = attributes.getValue(NAME_ATTRIBUTE);
			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(fileName);
			break;
		case LINE_ELEMENT:
			// Integer.valueOf throws NumberFormatException here if the num or count attribute is
			// absent or not numeric.
			int lineNumber = Integer.valueOf(attributes.getValue(LINE_NUMBER_ATTRIBUTE));
			int count = Integer.valueOf(attributes.getValue(COUNT_ATTRIBUTE));
			// For example, count="3" gives FULLY_COVERED, while count="0" or a negative count
			// gives NOT_COVERED.
			ELineCoverage coverage = ELineCoverage.NOT_COVERED;
			if (count > 0) {
				coverage = ELineCoverage.FULLY_COVERED;
			}
			currentLineCoverage.addLineCoverage(lineNumber, coverage);
			break;
		default:
			break;
		}
	}
}
