package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class for readers of an XML file whose element and attribute names are given by enums.
 * {@link #parseFile()} parses the file (validating it against the schema, if one was set) and
 * makes the document element the current element; {@link IXMLElementProcessor}s are then applied
 * to the child elements of the current element, and the attribute and text accessors refer to the
 * element currently processed. Element names are matched against the element enum's constant
 * names ignoring case; attribute names are given by the {@link LowercaseResolver}.
 *
 * @param <E>
 *            the enum of element names
 * @param <A>
 *            the enum of attribute names
 * @param <X>
 *            the exception thrown by the element processors
 */
public abstract class XMLReader<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The file to read. */
	private final File file;

	/** Resolves the XML names of the attributes. */
	private final LowercaseResolver<A> resolver;

	/** The schema the file is validated against or <code>null</code> for no validation. */
	private Schema schema;

	/** The element currently processed; the document element after parsing. */
	private Element currentElement;

	/** Constructor. */
	protected XMLReader(File file, LowercaseResolver<A> resolver) {
		this.file = file;
		this.resolver = resolver;
	}

	/**
	 * Sets the XML schema (XSD) the file is validated against when parsed.
	 *
	 * @throws IOException
	 *             if the schema is missing or cannot be loaded.
	 */
	protected void setSchema(URL schemaUrl) throws IOException {
		if (schemaUrl == null) {
			throw new IOException("XML schema for reading " + file + " not found");
		}
		try {
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl);
		} catch (SAXException e) {
			throw new IOException("Could not load XML schema " + schemaUrl + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the file, validates it against the schema (if set) and makes the document element
	 * the current element.
	 */
	protected void parseFile() throws SAXException, IOException {
		Document document = XMLUtils.parse(file);
		if (schema != null) {
			schema.newValidator().validate(new DOMSource(document));
		}
		currentElement = document.getDocumentElement();
	}

	/**
	 * Calls the processor for each direct child element of the current element whose name is the
	 * processor's target element, in document order, each as the current element.
	 */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		Element oldCurrent = currentElement;
		try {
			for (Element child : XMLUtils.elementNodes(oldCurrent.getChildNodes())) {
				if (hasName(child, processor.getTargetElement())) {
					currentElement = child;
					processor.process();
				}
			}
		} finally {
			currentElement = oldCurrent;
		}
	}

	/**
	 * Returns the value of the attribute of the current element or <code>null</code> if the
	 * element does not have it.
	 */
	protected String getStringAttribute(A attribute) {
		String name = resolver.resolveAttributeName(attribute);
		if (!currentElement.hasAttribute(name)) {
			return null;
		}
		return currentElement.getAttribute(name);
	}

	/**
	 * Returns the constant of the enum whose name matches the value of the attribute of the
	 * current element ignoring case, or the default value if the attribute is missing or matches
	 * no constant.
	 */
	protected <T extends Enum<T>> T getEnumAttributeIgnoreCase(A attribute, Class<T> enumClass, T defaultValue) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return defaultValue;
		}
		for (T constant : enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value.trim())) {
				return constant;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the text content of the first direct child element of the current element with the
	 * given name, or the empty string if there is none.
	 */
	protected String getChildText(E childElement) {
		for (Element child : XMLUtils.elementNodes(currentElement.getChildNodes())) {
			if (hasName(child, childElement)) {
				return child.getTextContent();
			}
		}
		return "";
	}

	/** Returns whether the element's name (without namespace prefix) is the name of the constant. */
	private static boolean hasName(Element element, Enum<?> name) {
		String elementName = element.getLocalName();
		if (elementName == null) {
			elementName = element.getNodeName();
			elementName = elementName.substring(elementName.indexOf(':') + 1);
		}
		return name.name().equalsIgnoreCase(elementName);
	}
}
