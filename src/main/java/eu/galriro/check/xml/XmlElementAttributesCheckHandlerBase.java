package eu.galriro.check.xml;

import java.util.Collections;
import java.util.Set;

/**
 * Base class of handlers that check the attributes of certain XML elements;
 * subclasses implement {@link #checkAttributes(org.xml.sax.Attributes)}, the
 * element values are not checked.
 */
public abstract class XmlElementAttributesCheckHandlerBase extends XmlElementCheckHandlerBase {

	/**
	 * Creates a handler for the elements with the given names, optionally
	 * restricted to elements within the given ancestor element (may be null).
	 */
	public XmlElementAttributesCheckHandlerBase(String parentXmlElementName, Set<String> xmlElementNames) {
		super(parentXmlElementName, xmlElementNames);
	}

	/** Creates a handler for the elements with the given name. */
	public XmlElementAttributesCheckHandlerBase(String xmlElementName) {
		this(null, Collections.singleton(xmlElementName));
	}

	/** {@inheritDoc} Values are not checked. */
	@Override
	protected void checkValue(String value) {
		// only attributes are checked
	}
}
