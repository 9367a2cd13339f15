package com.melnevo.index.report.parser;

import com.melnevo.index.configuration.tools.EModelAdvisorCheck;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses HTML reports generated with Model Advisor
 */
public class ModelAdvisorReportParser extends FindingCollectingReportParserBase {

	private static final String USE_SID_PREFIX = "USE_SID:";

	/** String that indicates the beginning of a Simulink model link */
	private static final String MODEL_LINK_INDICATOR = "hilite";

	/** Attribute values that can be present in an HTML div section. */
	private static final String MODEL_ADVISOR_CLASS_FAILED_CHECK = "FailedCheck";
	private static final String MODEL_ADVISOR_CLASS_WARNING_CHECK = "WarningCheck";
	private static final String MODEL_ADVISOR_CLASS_CHECK_HEADING = "CheckHeading";

	private static final String MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT = "zs";
	private static final String MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT = "zf";

	/**
	 * Unique name and path to a default Simulink block. Used as the location for findings without specific model
	 * items. Will be initialized at every report parsing.
	 */
	private QualifiedNameLocation defaultLocation = null;

	/** List of all findings that are extracted from a parsed report. */
	private final List<ModelAdvisorFinding> findings = new ArrayList<>();

	/**
	 * List of all findings of an unsupported check. In this case, the check id is put into the message.
	 */
	private final List<ModelAdvisorFinding> unsupportedCheckFindings = new ArrayList<>();

	@Override
	protected void resetState() {
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Entities and tags are rewritten before parsing so the XML parser accepts the HTML.
		String content = escapeAndCorrectHtml(report);
		try {
			org.w3c.dom.Document htmlDocument = XMLUtils.parse(new InputSource(
					new StringReader(content)));

			// Computed before the checks are parsed, since collectFindings uses it as a fallback
			// for every unresolved finding.
			defaultLocation = extractDefaultLocation(htmlDocument);

			List<org.w3c.dom.Element> divElements = XMLUtils.elementNodes(htmlDocument
					.getElementsByTagName(EHTMLElement.DIV.getName()));
			for (org.w3c.dom.Element divElement : divElements) {
				String classValue = divElement.getAttribute(EHTMLAttribute.CLASS.getName());
				if (MODEL_ADVISOR_CLASS_FAILED_CHECK.equals(classValue)) {
					// Failed checks take locations from their table; warning checks from the links
					// in their text.
					parseCheck(divElement, true);
				} else if (MODEL_ADVISOR_CLASS_WARNING_CHECK.equals(classValue)) {
					parseCheck(divElement, false);
				}
			}
		} catch (IOException | SAXException e) {
			throw new ReportParserException("Unable to parse Model Advisor report", e);
		}
	}

	private QualifiedNameLocation extractDefaultLocation(org.w3c.dom.Document htmlDocument) {
		NodeList titleElements = htmlDocument.getElementsByTagName(EHTMLElement.TITLE.getName());
		if (titleElements.getLength() > 0) {
			String title = titleElements.item(0).getTextContent();
			int indexOfQuotation = title.indexOf('\'');
			// The model name is expected between the first and last single quote of the title,
			// e.g. "Report for 'm'" gives "m".
			if (indexOfQuotation > 0) {
				String modelName = title.substring(indexOfQuotation + 1, title.lastIndexOf('\''));
				String uniformPath = getUniformPath(modelName);
				if (uniformPath != null) {
					return new QualifiedNameLocation("", uniformPath, uniformPath);
				}
			}
		}

		getLogger().warn("Unable to extract the default location for findings based on the <title> tag of the HTML report. Finding collection may be incomplete.");
		// Null here means findings whose link cannot be resolved are dropped in collectFindings.
		return null;
	}

	/**
	 * Parses one Check-Block and retrieves the findings from it.
	 */
	private void parseCheck(org.w3c.dom.Element divElement, boolean checkIsFailed) {
		if (checkIsFailed) {
			// Failed checks are parsed from the table, warning checks from the links
			parseIncompatibleModelItemsFromTable(divElement);
		} else {
			parseIncompatibleModelItemsFromLinks(divElement);
		}
	}

	/**
	 * Parses the incompatible model items from the table at the end of the issue description.
	 *
	 * The actual messages of the table are attached to the matched model elements. If no table or more than one table
	 * is found, an error is logged and no finding is stored.
	 */
	private void parseIncompatibleModelItemsFromTable(org.w3c.dom.Element divElement) {
		String checkId = parseCheckId(divElement);
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);

		List<org.w3c.dom.Element> tableElements = XMLUtils.elementNodes(divElement
				.getElementsByTagName(EHTMLElement.TABLE.getName()));
		if (tableElements.isEmpty()) {
			// checkId is used for unsupported checks because the check's own name does not
			// identify the source check.
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				getLogger().error("No locations found for unsupported check '" + checkId + "'");
			} else {
				getLogger().error("No locations found for check '" + check.getName() + "'");
			}
			return;
		} else if (tableElements.size() > 1) {
			// With more than one table it is unclear which holds the locations, so the whole check
			// is skipped.
			getLogger().error("Expected exactly one <table> element but found " + tableElements.size());
			return;
		}

		ETrafficLightColor findingColor = ETrafficLightColor.YELLOW;
		// The color is read from the class attribute again; via parseCheck this branch always sees
		// failed checks and yields RED.
		if (divElement.getAttribute(EHTMLAttribute.CLASS.getName()).contains(MODEL_ADVISOR_CLASS_FAILED_CHECK)) {
			findingColor = ETrafficLightColor.RED;
		}

		List<org.w3c.dom.Element> trElements = XMLUtils.getNamedChildren(tableElements.get(0),
				EHTMLElement.TR.getName());
		for (org.w3c.dom.Element trElement : trElements) {
			parseIncompatibleModelItemsFromTableRow(trElement, check, findingColor);
		}
	}

	/**
	 * Helper method for
	 * {@link #parseIncompatibleModelItemsFromTable(org.w3c.dom.Element)}
	 * that parses one line of an incompatibility table and stores the finding.
	 *
	 * The passed table row must be named <tr> and it must contain two columns named (1) <td> and (2) <td>. The content of
	 * the columns is parsed as follows:
	 *
	 * <pre>
	 *      (1) &lt;td&gt;&lt;a&gt;$LINKED_MODEL_ITEM&lt;/a&gt;&lt;/td&gt;
	 *      (2) &lt;td&gt;$WARNING_MESSAGE&lt;/td&gt;
	 * </pre>
	 */
	private void parseIncompatibleModelItemsFromTableRow(org.w3c.dom.Element trElement, EModelAdvisorCheck check,
														 ETrafficLightColor findingColor) {
		CCSMAssert.isTrue(EHTMLElement.TR.getName().equalsIgnoreCase(trElement.getTagName()), "The passed element was no <tr> element (was "
				+ trElement.getTagName() + ")");

		List<org.w3c.dom.Element> tdElements = XMLUtils.getNamedChildren(trElement, EHTMLElement.TD.getName());
		// Rows without td cells, such as header rows, are skipped silently.
		if (tdElements.isEmpty()) {
			return;
		} else if (tdElements.size() != 2) {
			getLogger().error("Found a table with " + tdElements.size() + " columns, but expected 2");
			return;
		}

		org.w3c.dom.Element aElement = XMLUtils.getNamedChild(tdElements.get(0),
				EHTMLElement.A.getName());
		if (aElement == null) {
			getLogger().error("The location of the model item is not linked");
		} else {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				// The href is stored raw; it is resolved into a location only in collectFindings.
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check,
						aElement.getAttribute(EHTMLAttribute.HREF.getName()), tdElements.get(1).getTextContent(), findingColor));
			} else {
				findings.add(new ModelAdvisorFinding(check, aElement.getAttribute(EHTMLAttribute.HREF.getName()),
						tdElements.get(1).getTextContent(), findingColor));
			}
		}
	}

	/**
	 * Parses incompatible model items in a case in which no table of incompatibilities is present.
	 *
	 * We check the text for links that directly reference the items.
	 *
	 * If none is found, we assign the finding to the default location.
	 */
	private void parseIncompatibleModelItemsFromLinks(org.w3c.dom.Element divElement) {
		String checkId = parseCheckId(divElement);
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);

		boolean specificLocationFound = false;
		// The check name serves as the message because link-based warnings carry no per-item text.
		String message = check.getName();
		if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
			message = "Check '" + checkId + "' is not supported by Melnevo's model-advisor report parser.";
		}

		List<org.w3c.dom.Element> aElements = XMLUtils.elementNodes(divElement
				.getElementsByTagName(EHTMLElement.A.getName()));
		for (org.w3c.dom.Element aElement : aElements) {
			String href = aElement.getAttribute(EHTMLAttribute.HREF.getName());

			// Check if this href contains a model item link
			if (href.contains(MODEL_LINK_INDICATOR)) {
				if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
					unsupportedCheckFindings.add(new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW));
				} else {
					findings.add(new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW));
				}
				specificLocationFound = true;
			}
		}

		// When no model link exists, an empty reference is stored so the finding falls back to the
		// default location.
		if (!specificLocationFound) {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW));
			} else {
				findings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW));
			}
		}
	}

	/**
	 * Parses information on the model item location stored at a Model Advisor link contained in the warning message.
	 *
	 * @param modelAdvisorLink
	 *            the HTML 'href' link target that refers to a model item.
	 * @return the location of the Simulink model item or null if the model cannot be resolved
	 */
	private QualifiedNameLocation parseLocation(String modelAdvisorLink) {
		// The model item is the text after the last space of the link target.
		String modelItem = StringUtils.getLastPart(modelAdvisorLink, ' ');
		if (modelItem.startsWith(USE_SID_PREFIX)) {
			return parseSidLocation(modelItem.substring(USE_SID_PREFIX.length()));
		}

		String model = null;
		String blockId = "";

		// Model Advisor encodes "_" as "zs" and "/" as "zf" in paths; they are decoded here. Every
		// occurrence is replaced, including ones in real names.
		modelItem = modelItem.replaceAll(MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT, "_");
		modelItem = modelItem.replaceAll(MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT, "/");

		// if it's a normal block id.
		int indexOfFirstSlash = modelItem.indexOf('/');
		// Text before the first slash is the model name, e.g. "m/Sub/Gain" gives model "m" with
		// the full string as block id; with no slash the block id stays empty.
		if (indexOfFirstSlash > 0) {
			model = modelItem.substring(0, indexOfFirstSlash);
			blockId = modelItem;
		} else {
			model = modelItem;
		}

		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			// The model root in the block id is replaced by the Name parameter of the loaded
			// model.
			blockId = fixModelNameInBlockId(uniformPath, blockId);
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}
		return null;
	}

	/**
	 * Replaces the root name in the given block id by the real model name, if the model can be loaded.
	 */
	private String fixModelNameInBlockId(String uniformPath, String blockId) {
		String realModelName = getModelName(uniformPath);
		if (realModelName == null) {
			return blockId;
		}

		int indexOfFirstSlash = blockId.indexOf('/');
		if (indexOfFirstSlash > 0) {
			return realModelName + blockId.substring(indexOfFirstSlash);
		}

		return realModelName;
	}

	/**
	 * Loads the model with the given path from the binary element index
	 */
	private SimulinkModel loadModel(String uniformPath) {
		// Without a binary element index no model can be loaded and callers keep the unchanged
		// name or an empty id.
		if (binaryElementIndex == null) {
			return null;
		}

		SimulinkModelBuilder builder = null;
		try {
			byte[] binaryModel = binaryElementIndex.getValue(uniformPath);
			if (binaryModel == null) {
				getLogger().warn("Unknown model " + uniformPath);
				return null;
			}
			builder = new SimulinkModelBuilder(new ByteArrayInputStream(binaryModel), getLogger(),
					uniformPath, uniformPath);
			return builder.buildModel();
		} catch (SimulinkModelBuildingException | StorageException | IOException e) {
			getLogger().warn("Unable to load model " + uniformPath, e);
			return null;
		} finally {
			// The builder is closed on every path once created, including after a build failure.
			if (builder != null) {
				builder.close();
			}
		}
	}

	private String getModelName(String uniformPath) {
		SimulinkModel model = loadModel(uniformPath);
		if (model != null) {
			return model.getParameter("Name");
		}
		return null;
	}

	/**
	 * Parses a location defined in terms of a SID as in 'model-name.slx:SID'
	 */
	private QualifiedNameLocation parseSidLocation(String path) {
		String model = null;
		String blockId = "";
		// The last colon splits model from SID, e.g. "m.slx:12" gives model "m.slx" and SID "12".
		int i = path.lastIndexOf(':');
		if (i > 0) {
			model = path.substring(0, i);
			blockId = getBlockId(model, path.substring(i + 1));
		} else {
			getLogger().warn("Cannot extract the SID from '" + path + "' because there is no seperator ':'");
			// Without a separator the whole string is taken as the model and the block id stays
			// empty.
			model = path;
		}

		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}
		return null;
	}

	private String getBlockId(String modelName, String sid) {
		String uniformPath = getUniformPath(modelName);
		if (uniformPath == null) {
			return "";
		}

		SimulinkModel model = loadModel(uniformPath);
		if (model == null) {
			return "";
		}

		// The first block in depth-first order with a matching SID wins; no match gives an empty
		// block id.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (sid.equals(block.getParameter("SID"))) {
				return fixModelNameInBlockId(uniformPath, block.getId());
			}
		}
		return "";
	}

	/**
	 * @return the Check Id of a HTML div element containing a Check section.
	 */
	private static String parseCheckId(org.w3c.dom.Element divElement) {
		List<org.w3c.dom.Element> spanElements = XMLUtils.elementNodes(divElement
				.getElementsByTagName(EHTMLElement.SPAN.getName()));
		for (org.w3c.dom.Element spanElement : spanElements) {
			String classValue = spanElement.getAttribute(EHTMLAttribute.CLASS.getName());
			if (MODEL_ADVISOR_CLASS_CHECK_HEADING.equals(classValue)) {
				return spanElement.getTextContent().trim();
			}
		}
		// Null means no CheckHeading span; callers pass it on to EModelAdvisorCheck.getCheck
		// unchanged.
		return null;
	}

	/**
	 * Correct some HTML issues in the Model Advisor downloadable HTML.
	 */
	private static String escapeAndCorrectHtml(String report) {
		// Replace '&nbsp' by '&#160;'. In the latter, 160 is the unicode
		// literal for a
		// non-breaking space.
		String content = report.replaceAll("&nbsp;", "&#160;");
		// Specify the hex unicode identifier of the 'sigma' character.
		content = content.replaceAll("&sigma;", "&#x3C3;");
		// For XML to interprete '<br>' as a line break, it must be written as
		// '<br />' instead.
		content = content.replaceAll("<br>", "<br />");
		return content;
	}

	/** Retrieves the unique path for the given model name */
	private String getUniformPath(String model) {
		try {
			// The name is tried as is first, then with each Simulink file extension, e.g. "m" then
			// "m.slx".
			Optional<String> uniformPath = resolvePath(model);
			if (uniformPath.isPresent()) {
				return uniformPath.get();
			}

			for (String extension : ELanguage.SIMULINK.getFileExtensions()) {
				uniformPath = resolvePath(model + "." + extension);
				if (uniformPath.isPresent()) {
					return uniformPath.get();
				}
			}
			return null;
		} catch (StorageException e) {
			getLogger().error("Cannot get uniform path for model '" + model + "'.", e);
			return null;
		}
	}

	@Override
	protected void collectFindings() {
		for (ModelAdvisorFinding finding : findings) {
			// Locations are resolved here, not while parsing, as resolution needs the path lookup
			// and model index.
			QualifiedNameLocation location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}

			// Findings resolvable neither specifically nor through the default location are
			// dropped.
			if (location != null) {
				addFindingForPath(location.getUniformPath(), new DetachedFinding(finding.check.getName(),
						"Model Advisor", finding.message, location, finding.findingColor));
			}
		}

		for (ModelAdvisorFinding finding : unsupportedCheckFindings) {
			QualifiedNameLocation location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}

			if (location != null) {
				// Unsupported checks share one finding group; the original check id is in the
				// message.
				addFindingForPath(location.getUniformPath(),
						new DetachedFinding(EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getName(),
								"Model Advisor", finding.message, location, finding.findingColor));
			}
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.MODEL_ADVISOR, analysisProfile, projectName);
	}

	private class ModelAdvisorFinding {
		private final EModelAdvisorCheck check;
		private final String matlabReference;
		private final String message;
		private final ETrafficLightColor findingColor;

		public ModelAdvisorFinding(EModelAdvisorCheck check, String matlabReference, String message,
				ETrafficLightColor findingColor) {
			this.check = check;
			this.matlabReference = matlabReference;
			this.message = message;
			this.findingColor = findingColor;
		}
	}
}
