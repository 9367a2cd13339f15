package eu.galriro.check.xml;

import java.util.Collections;

import org.xml.sax.Attributes;

/**
 * Base class of handlers that check the values (text content) of certain XML
 * elements; subclasses implement {@link #checkValue(String)}, the attributes
 * are not checked.
 */
public abstract class XmlElementValueCheckHandlerBase extends XmlElementCheckHandlerBase {

	/** Creates a handler for the elements with the given name. */
	public XmlElementValueCheckHandlerBase(String xmlElementName) {
		super(null, Collections.singleton(xmlElementName));
	}

	/** {@inheritDoc} Attributes are not checked. */
	@Override
	protected void checkAttributes(Attributes attributes) {
		// only values are checked
	}
}
