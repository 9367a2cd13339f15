package com.melnevo.index.report.coverage;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;

/**
 * Reads JaCoCo coverage files and updates the line coverage infos of the
 * supplied {@link CoverageInfoRetriever}.
 * 
 */
public class JaCoCoReportHandler extends JaCoCoReportHandlerBase {

	/**
	 * Line coverage info retriever for line coverage information. The
	 * information stored by the retriever is modified by this handler.
	 */
	private CoverageInfoRetriever lineCoverageInfoRetriever;

	/** The current package. */
	private String currentPackage;

	/** The current line coverage info. */
	private LineCoverageInfo currentLineCoverage;

	/** Constructor. */
	public JaCoCoReportHandler(
			CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		switch (qName) {
		case "package": {
			this.currentPackage = attributes.getValue("name");
			break;
		}
		case "sourcefile": {
			// Each sourcefile element switches the target, so following line elements go to this
			// file until the next sourcefile.
			resetCurrentLineCoverage(attributes.getValue("name"));
			break;
		}
		case "line": {
			// A missing attribute or one that is not a number makes these parses throw, stopping
			// the parse of the report.
			int lineNumber = Integer.valueOf(attributes.getValue("nr"));
			int missedInstructions = Integer.valueOf(attributes.getValue("mi"));
			int coveredInstructions = Integer.valueOf(attributes.getValue("ci"));
			int missedBranches = Integer.valueOf(attributes.getValue("mb"));

			updateLineCoverage(lineNumber, missedInstructions,
					coveredInstructions, missedBranches);
			break;
		}
		default:
			// Ignored
		}
	}

	/**
	 * Creates or retrieves the line coverage info for the supplied file name.
	 * Kotlin files are looked up by their path (package directory plus file
	 * name, e.g. "org/example/project/MyFile.kt"), all other files by their
	 * qualified class name (package in dot notation plus file name without
	 * extension, e.g. "org.example.project.MyClass").
	 */
	private void resetCurrentLineCoverage(String fileName) {
		if (shouldHandlePathBased(fileName)) {
			String path = fileName;
			if (!StringUtils.isEmpty(this.currentPackage)) {
				// E.g. package "org/example" and file "A.kt" give "org/example/A.kt".
				path = this.currentPackage + '/' + path;
			}
			this.currentLineCoverage = this.lineCoverageInfoRetriever
					.getOrCreateLineCoverageInfo(path);
		} else {
			// drop file extension
			String className = StringUtils.removeLastPart(fileName, '.');
			if (!StringUtils.isEmpty(this.currentPackage)) {
				className = this.currentPackage.replace('/', '.') + '.'
						+ className;
			}

			this.currentLineCoverage = this.lineCoverageInfoRetriever
					.getOrCreateLineCoverageInfo(className);
		}
	}

	/** Returns whether the file is a Kotlin file and thus looked up by path. */
	private static boolean shouldHandlePathBased(String fileName) {
		return ELanguage.getAllLanguagesForPath(fileName).contains(
				ELanguage.KOTLIN);
	}

	/**
	 * Updates line coverage information for the current class
	 *
	 * @param lineNumber
	 *            Line number
	 * @param missedInstructions
	 *            Number of missed instructions
	 * @param coveredInstructions
	 *            Number of covered instructions
	 * @param missedBranches
	 *            Number of missed branches
	 */
	protected void updateLineCoverage(int lineNumber, int missedInstructions,
			int coveredInstructions, int missedBranches) {
		// Full coverage needs at least one covered instruction and no missed instructions or
		// branches.
		if (coveredInstructions > 0 && missedInstructions == 0
				&& missedBranches == 0) {
			this.currentLineCoverage.addLineCoverage(lineNumber,
					ELineCoverage.FULLY_COVERED);
		} else if (coveredInstructions > 0) {
			this.currentLineCoverage.addLineCoverage(lineNumber,
					ELineCoverage.PARTIALLY_COVERED);
		} else if (coveredInstructions == 0
				&& (missedInstructions > 0 || missedBranches > 0)) {
			this.currentLineCoverage.addLineCoverage(lineNumber,
					ELineCoverage.NOT_COVERED);
		}
	}
}
