package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parser for Microsoft (Visual Studio 2008/2010) coverage XML exports (<code>CoverageDSPriv</code>
 * documents). Each <code>Lines</code> element gives a range (<code>LnStart</code>,
 * <code>LnEnd</code>) in the file with the <code>SourceFileID</code> and its
 * <code>Coverage</code>: 0 covered, 1 partially covered, 2 not covered. The files are listed in
 * <code>SourceFileNames</code> elements (<code>SourceFileID</code>, <code>SourceFileName</code>).
 */
public class MsCoverageReportParser extends CoverageReportParserBase {

	/** The format name for messages. */
	private static final String FORMAT = "MS coverage";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		Document document = XmlCoverageReportUtils.parse(report, FORMAT);

		Map<String, String> fileNamesById = new HashMap<>();
		for (Element sourceFile : XmlCoverageReportUtils.descendants(document, "SourceFileNames")) {
			String id = XmlCoverageReportUtils.childText(sourceFile, "SourceFileID");
			String name = XmlCoverageReportUtils.childText(sourceFile, "SourceFileName");
			if (id != null && name != null) {
				fileNamesById.put(id, XmlCoverageReportUtils.normalizePath(name));
			}
		}

		for (Element lines : XmlCoverageReportUtils.descendants(document, "Lines")) {
			String fileId = XmlCoverageReportUtils.childText(lines, "SourceFileID");
			String fileName = fileNamesById.get(fileId);
			if (fileName == null) {
				getLogger().warn("Ignoring " + FORMAT + " lines of unknown source file id " + fileId);
				continue;
			}
			int start = XmlCoverageReportUtils.parseInt(XmlCoverageReportUtils.childText(lines, "LnStart"),
					"LnStart", FORMAT);
			int end = XmlCoverageReportUtils.parseInt(XmlCoverageReportUtils.childText(lines, "LnEnd"), "LnEnd",
					FORMAT);
			int coverage = XmlCoverageReportUtils.parseInt(XmlCoverageReportUtils.childText(lines, "Coverage"),
					"Coverage", FORMAT);
			XmlCoverageReportUtils.addLines(retriever.getOrCreateLineCoverageInfo(fileName), start, end,
					toLineCoverage(coverage));
		}
	}

	/** Maps the coverage value of the report. */
	private static ELineCoverage toLineCoverage(int coverage) throws ReportParserException {
		switch (coverage) {
		case 0:
			return ELineCoverage.FULLY_COVERED;
		case 1:
			return ELineCoverage.PARTIALLY_COVERED;
		case 2:
			return ELineCoverage.NOT_COVERED;
		default:
			throw new ReportParserException("Unknown coverage value " + coverage + " in " + FORMAT + " report");
		}
	}
}
