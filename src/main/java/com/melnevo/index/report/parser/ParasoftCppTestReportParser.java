package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parser for Parasoft C/C++test XML reports (<code>ResultsSession</code>). The violations of coding
 * standards and flow analysis (<code>StdViol</code>, <code>FlowViol</code>, <code>DupViol</code>,
 * <code>MetViol</code>) become line findings with the rule id (<code>rule</code>), message
 * (<code>msg</code>) and line (<code>ln</code>). The file is given by <code>locFile</code> or by the
 * <code>locRef</code> of a <code>Loc</code> entry (with <code>fsPath</code> or <code>uri</code>).
 */
public class ParasoftCppTestReportParser extends FindingCollectingReportParserBase {

	/** The category of the findings. */
	private static final String CATEGORY = "Parasoft C/C++test";

	/** The elements holding violations. */
	private static final String[] VIOLATION_ELEMENTS = { "StdViol", "FlowViol", "DupViol", "MetViol" };

	/** The violations read from the report. */
	private final List<Violation> violations = new ArrayList<>();

	@Override
	protected void resetState() {
		violations.clear();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		Document document;
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(report));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error when parsing Parasoft C/C++test report.", e);
		}

		Map<String, String> pathsByLocRef = new HashMap<>();
		for (Element location : XMLUtils.elementNodes(document.getElementsByTagName("Loc"))) {
			String path = location.getAttribute("fsPath");
			if (StringUtils.isEmpty(path)) {
				path = uriToPath(location.getAttribute("uri"));
			}
			if (StringUtils.isEmpty(path)) {
				path = location.getAttribute("loc");
			}
			pathsByLocRef.put(location.getAttribute("locRef"), path);
		}

		for (String elementName : VIOLATION_ELEMENTS) {
			for (Element violation : XMLUtils.elementNodes(document.getElementsByTagName(elementName))) {
				readViolation(violation, pathsByLocRef);
			}
		}
	}

	/** Reads a violation element. */
	private void readViolation(Element violation, Map<String, String> pathsByLocRef) {
		String path = violation.getAttribute("locFile");
		if (StringUtils.isEmpty(path)) {
			path = pathsByLocRef.get(violation.getAttribute("locRef"));
		}
		if (StringUtils.isEmpty(path)) {
			getLogger().warn("Ignoring Parasoft violation without location: " + violation.getAttribute("msg"));
			return;
		}
		int line = 1;
		try {
			line = Integer.parseInt(violation.getAttribute("ln").trim());
		} catch (NumberFormatException e) {
			// findings without valid line are placed on the first line
		}
		String rule = violation.getAttribute("rule");
		if (StringUtils.isEmpty(rule)) {
			rule = violation.getTagName();
		}
		violations.add(new Violation(path, line, rule, violation.getAttribute("msg")));
	}

	/** Converts a file URI into a path; <code>null</code> if it is not one. */
	private static String uriToPath(String uri) {
		if (StringUtils.isEmpty(uri)) {
			return null;
		}
		try {
			return new URI(uri).getPath();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Violation violation : violations) {
			Optional<String> uniformPath = resolvePath(violation.path.replace('\\', '/'));
			if (!uniformPath.isPresent()) {
				getLogger().debug("Ignoring Parasoft violation for unknown file " + violation.path);
				continue;
			}
			addFindingForPath(uniformPath.get(), createLineFinding(violation.line, uniformPath.get(), violation.rule,
					CATEGORY, violation.message));
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.PARASOFT_CPP_TEST, analysisProfile, projectName);
	}

	/** A violation of the report. */
	private static final class Violation {

		/** The file path as given in the report. */
		private final String path;

		/** The line. */
		private final int line;

		/** The rule id. */
		private final String rule;

		/** The message. */
		private final String message;

		/** Constructor. */
		private Violation(String path, int line, String rule, String message) {
			this.path = path;
			this.line = line;
			this.rule = rule;
			this.message = message;
		}
	}
}
