package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parser for Visual Studio coverage XML reports (<code>CodeCoverage.exe analyze</code>, VS 2012 and
 * later): <code>results/modules/module</code> elements listing their <code>source_file</code>s
 * (<code>id</code>, <code>path</code>) and, per function, <code>range</code>s with
 * <code>source_id</code>, <code>start_line</code>, <code>end_line</code> and <code>covered</code>
 * (yes, partial or no). Source ids are local to their module.
 */
public class VsCoverageReportParser extends CoverageReportParserBase {

	/** The format name for messages. */
	private static final String FORMAT = "Visual Studio coverage";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		Document document = XmlCoverageReportUtils.parse(report, FORMAT);
		for (Element module : XmlCoverageReportUtils.descendants(document, "module")) {
			Map<String, String> pathsById = new HashMap<>();
			for (Element sourceFile : XmlCoverageReportUtils.descendants(module, "source_file")) {
				pathsById.put(sourceFile.getAttribute("id"),
						XmlCoverageReportUtils.normalizePath(sourceFile.getAttribute("path")));
			}
			for (Element range : XmlCoverageReportUtils.descendants(module, "range")) {
				String path = pathsById.get(range.getAttribute("source_id"));
				if (path == null) {
					getLogger().warn("Ignoring " + FORMAT + " range of unknown source id " + range.getAttribute(
							"source_id"));
					continue;
				}
				int start = XmlCoverageReportUtils.parseInt(range.getAttribute("start_line"), "start_line", FORMAT);
				int end = XmlCoverageReportUtils.parseInt(range.getAttribute("end_line"), "end_line", FORMAT);
				XmlCoverageReportUtils.addLines(retriever.getOrCreateLineCoverageInfo(path), start, end,
						toLineCoverage(range.getAttribute("covered")));
			}
		}
	}

	/** Maps the covered attribute of the report. */
	private static ELineCoverage toLineCoverage(String covered) throws ReportParserException {
		switch (covered.toLowerCase()) {
		case "yes":
			return ELineCoverage.FULLY_COVERED;
		case "partial":
			return ELineCoverage.PARTIALLY_COVERED;
		case "no":
			return ELineCoverage.NOT_COVERED;
		default:
			throw new ReportParserException("Unknown coverage value '" + covered + "' in " + FORMAT + " report");
		}
	}
}
