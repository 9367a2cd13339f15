package com.melnevo.index.report.coverage;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;

/**
 * SAX handler for JaCoCo XML coverage reports. This only parses the coverage info for line coverage. Paths are using
 * the Java qualified name, e.g. com.example.my.Class
 */
public class JaCoCoReportHandler extends JaCoCoReportHandlerBase {

	/** The coverage info retriever for this coverage. */
	private CoverageInfoRetriever lineCoverageInfoRetriever;

	/** The current package name. */
	private String currentPackage;

	/** The current file whose coverage is being computed. */
	private LineCoverageInfo currentLineCoverage;

	/** Constructor */
	public JaCoCoReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "package":
			currentPackage = attributes.getValue("name");
			break;
		case "sourcefile":
			String fileName = attributes.getValue("name");

			String className = StringUtils.removeLastPart(fileName, '.');
			if (!StringUtils.isEmpty(currentPackage)) {
				className = currentPackage.replace('/', '.') + '.' + className;
			}

			currentLineCoverage = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(className);
			break;
		case "line":
			int lineNumber = Integer.valueOf(attributes.getValue("nr"));
			int mi = Integer.valueOf(attributes.getValue("mi"));
			int ci = Integer.valueOf(attributes.getValue("ci"));
			int mb = Integer.valueOf(attributes.getValue("mb"));
			updateLineCoverage(lineNumber, mi, ci, mb);
			break;
		}
	}

	/**
	 * Update the coverage for the given line with the absolute number of instructions and branches.
	 */
	protected void updateLineCoverage(int lineNumber, int missedInstructions, int coveredInstructions,
			int missedBranches) {
		if (coveredInstructions > 0 && missedInstructions == 0 && missedBranches == 0) {
			// line is fully covered
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
		} else if (coveredInstructions > 0) {
			// line is partially covered
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
		} else if (coveredInstructions == 0 && (missedInstructions > 0 || missedBranches > 0)) {
			// line is not covered
			currentLineCoverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
		}

	}

}
