package eu.galriro.check.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Base class for a check handler that checks XML elements (content and attributes)
 * <br>
 * Sub-classes implement {@link #checkAttributes(Attributes)} and/or {@link #checkValue(String)}.
 * 
 */
public abstract class XmlElementCheckHandlerBase extends XmlCheckHandlerBase {

	protected final Set<String> xmlElementNames;
	protected final String requiredAncestorXmlElementName;

	/**
	 * Used to check if we are within the required ancestor element
	 */
	private int ancestorLevel = 0;

	/**
	 * Attributes of the current XML element.
	 */
	private Map<String, String> currentAttributes;

	/**
	 * Attributes of the parent XML element.
	 */
	private Map<String, String> parentAttributes;

	/** Buffer for the value of the element to check */
	private StringBuilder valueBuffer = null;

	/** Attributes of the currently open elements, innermost on top */
	private final Deque<Map<String, String>> attributeStack = new ArrayDeque<Map<String, String>>();

	/** Buffers of enclosing checked elements that are still open */
	private final Deque<StringBuilder> openBuffers = new ArrayDeque<StringBuilder>();

	/**
	 * Creates a handler for the given element names, optionally restricted to
	 * elements within the given ancestor element (may be <code>null</code>).
	 */
	public XmlElementCheckHandlerBase(String parentXmlElementName, Set<String> xmlElementNames) {

		this.requiredAncestorXmlElementName = parentXmlElementName;
		this.xmlElementNames = xmlElementNames;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// This runs before the ancestor test, so the ancestor's attributes become the parent
		// attributes of its first child.
		updateAttributes(attributes);

		// track the nesting depth of the required ancestor element
		if (requiredAncestorXmlElementName != null) {
			// The ancestor element itself is never checked, even if its name is also in
			// xmlElementNames. Nested ancestors raise the level once each.
			if (localName.equals(requiredAncestorXmlElementName)) {
				ancestorLevel++;
				return;
			}
		}

		if (isWithinRequiredAncestor()) {
			if (xmlElementNames.contains(localName)) {
				if (valueBuffer != null) {
					openBuffers.push(valueBuffer);
				}
				valueBuffer = new StringBuilder();
				checkAttributes(attributes);
			}
		}
	}

	/**
	 * Remembers the attributes of the current element and keeps those of the
	 * enclosing element as parent attributes.
	 */
	private void updateAttributes(Attributes attributes) {
		parentAttributes = attributeStack.peek();
		currentAttributes = new HashMap<String, String>();
		for (int i = 0; i < attributes.getLength(); i++) {
			currentAttributes.put(attributes.getLocalName(i), attributes.getValue(i));
		}
		attributeStack.push(currentAttributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		currentAttributes = attributeStack.pop();
		parentAttributes = attributeStack.peek();
		// track the nesting depth of the required ancestor element
		if (requiredAncestorXmlElementName != null) {
			if (localName.equals(requiredAncestorXmlElementName)) {
				// Only leaving the outermost ancestor brings the level back to 0.
				ancestorLevel--;
				return;
			}
		}

		if (isWithinRequiredAncestor()) {
			if (xmlElementNames.contains(localName)) {
				// The value holds all character data since the start tag, including the text of
				// any child elements.
				String value = valueBuffer.toString();
				checkValue(value);
				valueBuffer = openBuffers.isEmpty() ? null : openBuffers.pop();
				if (valueBuffer != null) {
					valueBuffer.append(value);
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (valueBuffer != null) {
			// Parsers may deliver the text of one element in several chunks, so the text is
			// appended.
			valueBuffer.append(ch, start, length);
		}
	}

	private boolean isWithinRequiredAncestor() {
		// With no ancestor name, every element position counts as within it.
		return requiredAncestorXmlElementName == null || ancestorLevel > 0;
	}

	/**
	 * Can be used to get values of attributes of the parent element.
	 * 
	 * @param name
	 *            of the attribute requested
	 * @return value of the attribute requested
	 */
	protected String getParentAttributeValue(String name) {
		// Returns null when the attribute is missing.
		return parentAttributes.get(name);
	}
}
