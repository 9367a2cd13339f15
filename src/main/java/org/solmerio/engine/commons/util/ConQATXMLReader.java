package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class for readers of XML documents whose element and attribute names are given by enums.
 * The document is parsed into a DOM tree by {@link #parseAndWrapExceptions()}; afterwards
 * {@link IXMLElementProcessor}s are applied to the child or descendant elements of the current
 * element, and the attribute and text accessors refer to the element currently processed.
 * Element and attribute names are matched against the enum constants' names.
 *
 * @param <E>
 *            the enum of element names
 * @param <A>
 *            the enum of attribute names
 * @param <X>
 *            the exception thrown by the element processors
 */
public abstract class ConQATXMLReader<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The XML content to read. */
	private final String content;

	/** The class of the attribute enum (the names of the attributes read). */
	@SuppressWarnings("unused")
	private final Class<A> attributeClass;

	/** The element currently processed; the document element after parsing. */
	private Element currentElement;

	/** Constructor. */
	protected ConQATXMLReader(String content, Class<A> attributeClass) {
		this.content = content;
		this.attributeClass = attributeClass;
	}

	/**
	 * Describes the read document (e.g. a file name) for error messages.
	 */
	protected abstract String getLocation();

	/**
	 * Parses the content and makes the document element the current element. Parse errors are
	 * wrapped into a {@link SolmeRioException} that names the {@link #getLocation() location}.
	 */
	protected void parseAndWrapExceptions() throws SolmeRioException {
		try {
			Document document = XMLUtils.parse(XMLUtils.toInputSource(content));
			currentElement = document.getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not parse XML of " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Calls the processor for each direct child element of the current element whose name is
	 * the processor's target element, in document order.
	 */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		processElements(XMLUtils.elementNodes(currentElement.getChildNodes()), processor);
	}

	/**
	 * Calls the processor for each descendant element (at any depth) of the current element whose
	 * name is the processor's target element, in document order.
	 */
	protected void processDecendantElements(IXMLElementProcessor<E, X> processor) throws X {
		processElements(XMLUtils.elementNodes(currentElement.getElementsByTagName("*")), processor);
	}

	/** Processes the matching elements, each as the current element. */
	private void processElements(List<Element> elements, IXMLElementProcessor<E, X> processor) throws X {
		String targetName = processor.getTargetElement().name();
		Element oldCurrent = currentElement;
		try {
			for (Element element : elements) {
				if (targetName.equals(getName(element))) {
					currentElement = element;
					processor.process();
				}
			}
		} finally {
			currentElement = oldCurrent;
		}
	}

	/** Returns the local name of the element (without namespace prefix). */
	private static String getName(Element element) {
		if (element.getLocalName() != null) {
			return element.getLocalName();
		}
		return StringUtils.getLastPart(element.getNodeName(), ':');
	}

	/**
	 * Returns the value of the attribute of the current element or <code>null</code> if the
	 * element does not have it.
	 */
	protected String getStringAttribute(A attribute) {
		String name = attribute.name();
		if (!currentElement.hasAttribute(name)) {
			return null;
		}
		return currentElement.getAttribute(name);
	}

	/**
	 * Returns the value of the attribute of the current element.
	 *
	 * @throws IOException
	 *             if the attribute is missing or empty.
	 */
	protected String getNonEmptyStringAttribute(A attribute) throws IOException {
		String value = getStringAttribute(attribute);
		if (StringUtils.isEmpty(value)) {
			throw new IOException("Missing attribute '" + attribute.name() + "' of element '"
					+ getName(currentElement) + "' in " + getLocation());
		}
		return value;
	}

	/**
	 * Returns the value of the attribute of the current element as integer, or -1 if it is
	 * missing or not an integer.
	 */
	protected int getIntAttribute(A attribute) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Returns the text content of the current element. */
	protected String getText() {
		return currentElement.getTextContent();
	}

	/**
	 * Returns the text content of the first direct child of the current element with the given
	 * name or <code>null</code> if there is none.
	 */
	protected String getChildText(E childElement) {
		for (Element child : XMLUtils.elementNodes(currentElement.getChildNodes())) {
			if (childElement.name().equals(getName(child))) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Returns the value of the attribute of the current element as constant of the enum (matched
	 * ignoring case), or <code>null</code> if it is missing or no constant of the enum.
	 */
	protected <T extends Enum<T>> T getEnumAttribute(A attribute, Class<T> enumClass) {
		String value = getStringAttribute(attribute);
		if (value == null) {
			return null;
		}
		for (T constant : enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value.trim())) {
				return constant;
			}
		}
		return null;
	}
}
