package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import java.io.File;

/** Utility methods for reading (DOM and SAX) and writing XML documents. */
public final class XMLUtils {

	/** Utility class, not to be instantiated. */
	private XMLUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses the XML document from the input. External entities and DTDs are not loaded. */
	public static Document parse(InputSource input) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// fatal errors are thrown as SAXException instead of also being printed
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(input);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("XML parser cannot be configured: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the XML document from the input with the SAX handler
	 * (namespace-aware, so handlers get local names). External entities and
	 * DTDs are not loaded.
	 */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("XML parser cannot be configured: " + e.getMessage(), e);
		}
	}

	/** Parses the XML text with the SAX handler, as {@link #parseSAX(InputSource, DefaultHandler)}. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/** Returns an input source reading the given XML text. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Returns the document as XML text (UTF-8 declaration, no added indentation). */
	public static String print(Document document) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/** Returns the element nodes of the node list, in list order. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	/** Returns the descendant elements of the element that have no child elements, in document order. */
	public static List<Element> leafElementNodes(Element element) {
		List<Element> leaves = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			List<Element> childLeaves = leafElementNodes(child);
			if (childLeaves.isEmpty()) {
				leaves.add(child);
			} else {
				leaves.addAll(childLeaves);
			}
		}
		return leaves;
	}

	/** Returns the direct child elements of the element that have the given tag name. */
	public static List<Element> getNamedChildren(Element element, String name) {
		List<Element> children = new ArrayList<>();
		for (Element child : elementNodes(element.getChildNodes())) {
			if (name.equals(child.getTagName())) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Returns the first direct child element of the element that has the given tag name or
	 * <code>null</code> if there is none.
	 */
	public static Element getNamedChild(Element element, String name) {
		List<Element> children = getNamedChildren(element, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	/** Creates a new empty DOM document. */
	public static Document createEmptyDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("XML parser cannot be configured: " + e.getMessage(), e);
		}
	}

	/**
	 * Removes the characters that XML 1.0 does not allow in documents (e.g. most control
	 * characters), which some tools write into their reports.
	 */
	public static String fixIllegalXmlChars(String text) {
		return text.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]", "");
	}

	/**
	 * Returns the text content of the first direct child element of the element that has the given tag name or
	 * <code>null</code> if there is none.
	 */
	public static String getNamedChildContent(Element element, String name) {
		Element child = getNamedChild(element, name);
		if (child == null) {
			return null;
		}
		return child.getTextContent();
	}

	/** Parses the XML document from the file. External entities and DTDs are not loaded. */
	public static Document parse(File file) throws SAXException, IOException {
		return parse(new InputSource(file.toURI().toString()));
	}
}
