package org.solmerio.engine.dotnet.fxcop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the XML report of FxCop (root element {@code FxCopReport}) and passes each reported issue to a consumer. The
 * report nests the messages in targets, modules, namespaces, types and members; each {@code Message} names the rule
 * (attributes {@code CheckId}, {@code TypeName}, {@code Category}) and holds one {@code Issue} per occurrence, with the
 * message text and, if known, the source location (attributes {@code Path}, {@code File}, {@code Line}). The readable
 * rule names come from the {@code Rules} section.
 */
public class FxCopReportReader {

	/** Separates namespace and type names in the full type name. */
	private static final String NAMESPACE_SEPARATOR = ".";

	/**
	 * Receives the issues of the report.
	 */
	@FunctionalInterface
	public interface IFxCopFindingConsumer {

		/**
		 * Called for each issue.
		 *
		 * @param message
		 *            the message text of the issue
		 * @param path
		 *            the directory of the source file (empty if unknown)
		 * @param file
		 *            the name of the source file (empty if unknown)
		 * @param ruleId
		 *            the ID of the rule, e.g. "CA1012"
		 * @param type
		 *            the full name of the type the issue belongs to (nested types separated by "+"), or of the
		 *            namespace if the issue belongs to no type (empty if neither)
		 * @param lineNumber
		 *            the line of the issue (0 if unknown)
		 * @param checkId
		 *            the check ID of the rule, e.g. "CA1012"
		 * @param checkName
		 *            the readable name of the rule (the rule's type name if the report has no readable name)
		 */
		void consume(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName);
	}

	/** Receives the issues. */
	private final IFxCopFindingConsumer consumer;

	/** Logs problems with single issues. */
	private final ILogger logger;

	/** The readable rule names by check ID, from the report's Rules section. */
	private final Map<String, String> ruleNamesByCheckId = new HashMap<>();

	/** Constructor. */
	public FxCopReportReader(IFxCopFindingConsumer consumer, ILogger logger) {
		this.consumer = consumer;
		this.logger = logger;
	}

	/** Reads the given report content and passes its issues to the consumer. */
	public void loadReport(String report) throws SolmeRioException {
		Document document;
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(report));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("FxCop report is no valid XML: " + e.getMessage(), e);
		}

		Element root = document.getDocumentElement();
		if (!"FxCopReport".equals(root.getTagName())) {
			throw new SolmeRioException("Not an FxCop report: root element is " + root.getTagName());
		}

		readRuleNames(root);
		readMessages(root, "", "");
	}

	/** Reads the readable names of the rules. */
	private void readRuleNames(Element root) {
		Element rules = XMLUtils.getNamedChild(root, "Rules");
		if (rules == null) {
			return;
		}
		for (Element rule : XMLUtils.getNamedChildren(rules, "Rule")) {
			String name = XMLUtils.getNamedChildContent(rule, "Name");
			if (StringUtils.isEmpty(name)) {
				name = rule.getAttribute("TypeName");
			}
			ruleNamesByCheckId.put(rule.getAttribute("CheckId"), name.trim());
		}
	}

	/**
	 * Walks the element and its descendants (except the Rules section) and reports the issues of all messages. The
	 * names of the enclosing namespace and type are passed down.
	 */
	private void readMessages(Element element, String namespace, String type) {
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			switch (child.getTagName()) {
			case "Rules":
				break;
			case "Namespace":
				readMessages(child, child.getAttribute("Name"), "");
				break;
			case "Type":
				readMessages(child, namespace, appendTypeName(namespace, type, child.getAttribute("Name")));
				break;
			case "Message":
				readIssues(child, namespace, type);
				break;
			default:
				readMessages(child, namespace, type);
				break;
			}
		}
	}

	/** Returns the full name of a type given by its simple name, nested in the given enclosing type if any. */
	private static String appendTypeName(String namespace, String enclosingType, String typeName) {
		if (!StringUtils.isEmpty(enclosingType)) {
			return enclosingType + "+" + typeName;
		}
		if (StringUtils.isEmpty(namespace)) {
			return typeName;
		}
		return namespace + NAMESPACE_SEPARATOR + typeName;
	}

	/** Reports the issues of a message. */
	private void readIssues(Element message, String namespace, String type) {
		String checkId = message.getAttribute("CheckId");
		String checkName = ruleNamesByCheckId.getOrDefault(checkId, message.getAttribute("TypeName"));
		String issueType = type;
		if (StringUtils.isEmpty(issueType)) {
			issueType = namespace;
		}

		for (Element issue : XMLUtils.getNamedChildren(message, "Issue")) {
			String text = issue.getTextContent().trim();
			if (text.isEmpty()) {
				logger.warn("Skipping FxCop issue of rule " + checkId + " without message in " + issueType);
				continue;
			}
			consumer.consume(text, issue.getAttribute("Path"), issue.getAttribute("File"), checkId, issueType,
					parseLine(issue.getAttribute("Line"), checkId), checkId, checkName);
		}
	}

	/** Parses the line attribute of an issue; 0 if it is missing or invalid. */
	private int parseLine(String line, String checkId) {
		if (StringUtils.isEmpty(line)) {
			return 0;
		}
		try {
			return Integer.parseInt(line.trim());
		} catch (NumberFormatException e) {
			logger.warn("Invalid line '" + line + "' in FxCop issue of rule " + checkId);
			return 0;
		}
	}
}
