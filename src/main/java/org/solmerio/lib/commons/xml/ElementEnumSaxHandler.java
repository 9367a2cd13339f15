package org.solmerio.lib.commons.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that maps XML elements to the constants of an enum (by name, ignoring case) and
 * dispatches them to the {@link ElementHandler}s registered for them. Elements without an enum
 * constant or handler are skipped (their children are still visited). The document element must be
 * the given root element.
 *
 * @param <E>
 *            the enum of element names
 */
public class ElementEnumSaxHandler<E extends Enum<E>> extends DefaultHandler {

	/** The expected document element. */
	private final E rootElement;

	/** The handlers by element. */
	private final Map<E, ElementHandler<E>> handlers;

	/** Element names (upper case) to enum constants. */
	private final Map<String, E> elementsByName = new HashMap<>();

	/** The open elements that have a handler; <code>null</code> entries for the others. */
	private final Deque<OpenElement<E>> openElements = new ArrayDeque<>();

	/** Whether the document element was seen. */
	private boolean rootSeen = false;

	/** Constructor. */
	public ElementEnumSaxHandler(E rootElement) {
		this.rootElement = rootElement;
		Class<E> enumClass = rootElement.getDeclaringClass();
		handlers = new EnumMap<>(enumClass);
		for (E constant : enumClass.getEnumConstants()) {
			elementsByName.put(constant.name().toUpperCase(), constant);
		}
	}

	/** Registers the handler for the element, replacing an earlier one. */
	public void setElementHandler(E element, ElementHandler<E> handler) {
		handlers.put(element, handler);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		E element = elementsByName.get(getName(localName, qName).toUpperCase());
		if (!rootSeen) {
			rootSeen = true;
			if (element != rootElement) {
				throw new SAXException("Expected root element " + rootElement + " but found " + qName);
			}
		}
		ElementHandler<E> handler = null;
		if (element != null) {
			handler = handlers.get(element);
		}
		if (handler == null) {
			openElements.push(new OpenElement<>(null, null));
			return;
		}
		handler.onStartElement(element, attributes);
		openElements.push(new OpenElement<>(element, handler));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// text is collected for all open text elements, so a text element also gets the text of
		// its children
		for (OpenElement<E> open : openElements) {
			if (open.text != null) {
				open.text.append(ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		OpenElement<E> open = openElements.pop();
		if (open.handler == null) {
			return;
		}
		if (open.handler instanceof TextElementHandler) {
			((TextElementHandler<E>) open.handler).onText(open.element, open.text.toString());
		}
		open.handler.onEndElement(open.element);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	/** Returns the local name if known, else the qualified name without prefix. */
	private static String getName(String localName, String qName) {
		if (localName != null && !localName.isEmpty()) {
			return localName;
		}
		int colon = qName.indexOf(':');
		return qName.substring(colon + 1);
	}

	/** An element that is currently open. */
	private static final class OpenElement<E extends Enum<E>> {

		/** The element (null if not handled). */
		private final E element;

		/** The handler (null if not handled). */
		private final ElementHandler<E> handler;

		/** The collected text; only for text element handlers. */
		private final StringBuilder text;

		/** Constructor. */
		private OpenElement(E element, ElementHandler<E> handler) {
			this.element = element;
			this.handler = handler;
			if (handler instanceof TextElementHandler) {
				text = new StringBuilder();
			} else {
				text = null;
			}
		}
	}

	/** Handler for the start and end of an element. */
	public interface ElementHandler<E extends Enum<E>> {

		/** Called at the start of the element. */
		default void onStartElement(E element, Attributes attributes) throws SAXException {
			// nothing by default
		}

		/** Called at the end of the element (after {@link TextElementHandler#onText}). */
		default void onEndElement(E element) throws SAXException {
			// nothing by default
		}
	}

	/** Handler that also receives the text content of the element (including its children's text). */
	public interface TextElementHandler<E extends Enum<E>> extends ElementHandler<E> {

		/** Called with the element's text before its end is reported. */
		default void onText(E element, String text) throws SAXException {
			// nothing by default
		}
	}
}
