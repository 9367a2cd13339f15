/*
 * Turns a PCLint XML report, or a Flexelint one, into findings keyed by uniform path. loadReport
 * first rejects text that does not start like XML. It then rewrites Flexelint results into
 * PCLint's doc/message layout, collapses a doubled opening doc tag, and lets the inner DocReader
 * visit every message element. Each message's file is resolved through the path lookup index, and
 * the finding is added to the reader's findings map, which loadReport returns. Because that map is
 * a field, a second loadReport call on the same reader adds to the earlier results.
 */
package com.melnevo.index.findings.pclint;

import com.melnevo.index.findings.FindingReportAnalyzerBase;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.xml.transform.TransformerException;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.ConQATXMLReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses a PClint report and converts the results to {@link IndexFinding}s
 */
public class PCLintReportReader extends FindingReportAnalyzerBase {

	/** Tag used by Flexelint to enclose the results */
	public static final String FLEXELINT_RESULTS_TAG = "<results>";

	/** Logger. */
	private final ILogger logger;

	/** Collected findings */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor */
	public PCLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	/** Parse report string and collect findings */
	public ListMap<String, IndexFinding> loadReport(String report) throws SolmeRioException {
		// Only the first 1000 characters are inspected, so this is a quick plausibility check, not
		// a full validation.
		checkReportIsXml(report);
		// The results tag may appear anywhere in the first 1000 characters, so an XML declaration
		// before it does not prevent the conversion.
		if (getReportBeginning(report).contains(FLEXELINT_RESULTS_TAG)) {
			report = convertFlexeLintToPCLintReport(report);
		}
		// Conversion happens before the doc fix; the converted text has a single doc element, so
		// the fix leaves it unchanged.
		new DocReader(fixDuplicatedDocTag(report)).load();
		return findings;
	}

	/** Converts a Flexelint report into a report readable by the PClint report reader. */
	private static String convertFlexeLintToPCLintReport(String report) throws SolmeRioException {
		try {
			Document transformedDocument = XMLUtils.createEmptyDocument();
			Element docElement = transformedDocument.createElement("doc");
			transformedDocument.appendChild(docElement);

			Document originalDocument = XMLUtils.parse(XMLUtils.toInputSource(report));
			Element resultsElement = originalDocument.getDocumentElement();
			// Only issue elements directly below the root element are converted; other children
			// are dropped.
			List<Element> issueElements = XMLUtils.getNamedChildren(resultsElement, "issue");

			for (Element issueElement : issueElements) {
				Element messageElement = transformedDocument.createElement("message");
				docElement.appendChild(messageElement);
				convertAttributeToElement(transformedDocument, messageElement, issueElement, "file", "file");
				convertAttributeToElement(transformedDocument, messageElement, issueElement, "line", "line");
				// The Flexelint attribute number is renamed to code so the message processor reads
				// it as the rule code.
				convertAttributeToElement(transformedDocument, messageElement, issueElement, "number", "code");
				convertAttributeToElement(transformedDocument, messageElement, issueElement, "desc", "desc");
			}
			return XMLUtils.print(transformedDocument);
		} catch (SAXException | IOException | TransformerException e) {
			// Parse, output and transformation failures all surface as a single SolmeRioException.
			throw new SolmeRioException(e);
		}
	}

	/** Converts an XML attribute to an XML element */
	private static void convertAttributeToElement(Document newDocument, Element newParentElement,
			Element oldElement, String attributeName, String newElementName) {
		Element element = newDocument.createElement(newElementName);
		newParentElement.appendChild(element);
		// The attribute value becomes the text of a new child element, which is appended under the
		// message element.
		element.setTextContent(oldElement.getAttribute(attributeName));
	}

	/** Checks that the report contents seem to be XML */
	private static void checkReportIsXml(String report) throws SolmeRioException {
		String text = getReportBeginning(report);
		// Trimming and lower-casing let leading whitespace and upper-case tags such as <DOC> pass
		// the prefix check.
		String normalized = text.trim().toLowerCase();
		if (!normalized.startsWith("<doc>") && !normalized.startsWith("<results>") && !normalized.startsWith("<?xml")) {
			throw new SolmeRioException("Not a valid PClint report, starting with " + text);
		}
	}

	/** Returns the first part of a report. */
	private static String getReportBeginning(String report) {
		// A 250-character report is returned whole; a 5000-character report yields its first 1000
		// characters.
		return report.substring(0, (Math.min(1000, report.length())));
	}

	/** Fix doc element appearing twice (bug in PClint?) */
	private static String fixDuplicatedDocTag(String report) {
		// For example, <doc> followed by a newline and another <doc> becomes a single <doc>;
		// closing tags are not touched.
		return report.replaceAll("<doc>\\s*<doc>", "<doc>");
	}

	/** Reader for pclint report. */
	private final class DocReader extends ConQATXMLReader<EPCLintElements, EPCLintAttributes, SolmeRioException> {

		/** ctor */
		private DocReader(String report) {
			// The attribute enum has no constants, so the reader reads only element text and no
			// attributes.
			super(report, EPCLintAttributes.class);
		}

		/** {@inheritDoc} */
		@Override
		protected String getLocation() {
			return "report";
		}

		/** Load report */
		public void load() throws SolmeRioException {
			// The report must be parsed before descendant elements can be visited.
			parseAndWrapExceptions();
			// Message elements are found at any depth below the root, not only as direct children.
			processDecendantElements(new MessageProcessor());
		}

		/** Processor for "message" elements. */
		private final class MessageProcessor implements IXMLElementProcessor<EPCLintElements, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public EPCLintElements getTargetElement() {
				return EPCLintElements.message;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws StorageException {
				// Messages whose file has no matching uniform path are dropped without a log
				// entry.
				String location = getChildText(EPCLintElements.file);
				Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(location);
				if (!uniformPath.isPresent()) {
					return;
				}
				String code = getChildText(EPCLintElements.code);
				String message = getChildText(EPCLintElements.desc);
				String lineAsString = getChildText(EPCLintElements.line);
				IndexFinding finding;
				try {
					int line = Integer.valueOf(lineAsString);
					finding = new IndexFinding(code, "pclint", message,
							new TextRegionLocation(uniformPath.get(), uniformPath.get(), -1, -1, line, line));
				} catch (NumberFormatException e) {
					logger.warn("Error parsing line for finding at " + lineAsString + " in PCLint report");
					finding = new IndexFinding(code, "pclint", message,
							new ElementLocation(uniformPath.get(), uniformPath.get()));
				}
				// The code is stored a second time as the Rule ID property, next to its use as the
				// finding's type.
				finding.setProperty("Rule ID", code);

				findings.add(uniformPath.get(), finding);
			}
		}
	}
}
