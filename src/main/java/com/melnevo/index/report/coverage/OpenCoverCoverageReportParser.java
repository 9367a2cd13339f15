package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parser for OpenCover XML reports (<code>CoverageSession</code>). Per <code>Module</code>, the
 * files are listed in <code>Files/File</code> (<code>uid</code>, <code>fullPath</code>); each
 * <code>Method</code> refers to its file (<code>FileRef uid</code>, or the <code>fileid</code> of
 * its sequence points) and has <code>SequencePoint</code>s with visit count (<code>vc</code>),
 * lines (<code>sl</code>, <code>el</code>) and branch exits (<code>bec</code> of which
 * <code>bev</code> were visited). A visited sequence point with unvisited branch exits covers its
 * lines partially.
 */
public class OpenCoverCoverageReportParser extends CoverageReportParserBase {

	/** The format name for messages. */
	private static final String FORMAT = "OpenCover";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		Document document = XmlCoverageReportUtils.parse(report, FORMAT);
		for (Element module : XmlCoverageReportUtils.descendants(document, "Module")) {
			Map<String, String> pathsByUid = new HashMap<>();
			for (Element file : XmlCoverageReportUtils.descendants(module, "File")) {
				pathsByUid.put(file.getAttribute("uid"), XmlCoverageReportUtils.normalizePath(file.getAttribute(
						"fullPath")));
			}
			for (Element method : XmlCoverageReportUtils.descendants(module, "Method")) {
				Element fileRef = XMLUtils.getNamedChild(method, "FileRef");
				String methodFileUid = null;
				if (fileRef != null) {
					methodFileUid = fileRef.getAttribute("uid");
				}
				for (Element sequencePoint : XmlCoverageReportUtils.descendants(method, "SequencePoint")) {
					handleSequencePoint(retriever, pathsByUid, methodFileUid, sequencePoint);
				}
			}
		}
	}

	/** Stores the coverage of a sequence point. */
	private void handleSequencePoint(CoverageInfoRetriever retriever, Map<String, String> pathsByUid,
			String methodFileUid, Element sequencePoint) throws ReportParserException {
		String fileUid = sequencePoint.getAttribute("fileid");
		if (StringUtils.isEmpty(fileUid)) {
			fileUid = methodFileUid;
		}
		String path = pathsByUid.get(fileUid);
		if (path == null) {
			getLogger().warn("Ignoring " + FORMAT + " sequence point of unknown file " + fileUid);
			return;
		}
		int start = XmlCoverageReportUtils.parseInt(sequencePoint.getAttribute("sl"), "sl", FORMAT);
		int end = XmlCoverageReportUtils.parseInt(sequencePoint.getAttribute("el"), "el", FORMAT);
		int visits = XmlCoverageReportUtils.parseInt(sequencePoint.getAttribute("vc"), "vc", FORMAT);
		int branchExits = parseOptional(sequencePoint.getAttribute("bec"));
		int visitedBranchExits = parseOptional(sequencePoint.getAttribute("bev"));

		ELineCoverage coverage;
		if (visits <= 0) {
			coverage = ELineCoverage.NOT_COVERED;
		} else if (branchExits > 0 && visitedBranchExits < branchExits) {
			coverage = ELineCoverage.PARTIALLY_COVERED;
		} else {
			coverage = ELineCoverage.FULLY_COVERED;
		}
		XmlCoverageReportUtils.addLines(retriever.getOrCreateLineCoverageInfo(path), start, end, coverage);
	}

	/** Parses an optional counter attribute; 0 if missing or invalid. */
	private static int parseOptional(String value) {
		if (StringUtils.isEmpty(value)) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
