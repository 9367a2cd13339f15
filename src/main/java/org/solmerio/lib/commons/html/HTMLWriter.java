package org.solmerio.lib.commons.html;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Writes HTML to a {@link PrintWriter}. Text and attribute values are escaped; attributes are given as alternating
 * {@link EHTMLAttribute}s and values (e.g. {@code openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1)}). Closing
 * an element that is not the innermost open one fails.
 */
public class HTMLWriter {

	/** The output. */
	private final PrintWriter out;

	/** The open elements, innermost first. */
	private final Deque<EHTMLElement> openElements = new ArrayDeque<>();

	/** Creates a writer without CSS manager. */
	public HTMLWriter(PrintWriter out) {
		this(out, null);
	}

	/**
	 * Creates a writer for a page whose CSS declarations the given manager (may be null) holds. The writer writes no
	 * CSS itself; the page links the style sheet the manager's declarations are served in.
	 */
	public HTMLWriter(PrintWriter out, CSSManagerBase cssManager) {
		this.out = out;
	}

	/** Writes the document type declaration of HTML 5. */
	public void addStdHeader() {
		out.println("<!DOCTYPE html>");
	}

	/** Opens the element with the given attributes. */
	public void openElement(EHTMLElement element, Object... attributes) {
		writeStartTag(element, attributes);
		out.print('>');
		openElements.push(element);
	}

	/** Closes the element, which must be the innermost open element. */
	public void closeElement(EHTMLElement element) {
		CCSMAssert.isTrue(openElements.peek() == element,
				() -> "Cannot close <" + element + ">, innermost open element is <" + openElements.peek() + ">");
		openElements.pop();
		out.print("</" + element.getName() + ">");
	}

	/** Writes an element without content, e.g. {@code <br/>}. */
	public void addClosedElement(EHTMLElement element, Object... attributes) {
		writeStartTag(element, attributes);
		out.print("/>");
	}

	/** Writes an element with the given (escaped) text as content. */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributes) {
		openElement(element, attributes);
		addText(text);
		closeElement(element);
	}

	/** Writes the text, escaped. */
	public void addText(String text) {
		out.print(escape(text));
	}

	/** Writes the string as it is (it must be HTML). */
	public void addRawString(String html) {
		out.print(html);
	}

	/** Writes a line break into the HTML source. */
	public void addRawNewLine() {
		out.println();
	}

	/** Writes a script element with the given JavaScript code. */
	public void insertJavaScript(String script) {
		out.print("<script type=\"text/javascript\">");
		// a script element ends at the first "</", so that sequence is broken up
		out.print(script.replace("</", "<\\/"));
		out.print("</script>");
	}

	/** Writes a script element that loads the JavaScript file at the given URL. */
	public void addExternalJavaScript(String url) {
		out.print("<script type=\"text/javascript\" src=\"" + escape(url) + "\"></script>");
	}

	/** Closes all open elements and flushes and closes the output. */
	public void close() {
		while (!openElements.isEmpty()) {
			closeElement(openElements.peek());
		}
		out.close();
	}

	/** Writes the start tag without its closing bracket. */
	private void writeStartTag(EHTMLElement element, Object[] attributes) {
		CCSMAssert.isTrue(attributes.length % 2 == 0, "Attributes must be given as attribute-value pairs");
		out.print("<" + element.getName());
		for (int i = 0; i < attributes.length; i += 2) {
			CCSMAssert.isTrue(attributes[i] instanceof EHTMLAttribute, "Expected an attribute at position " + i);
			out.print(" " + ((EHTMLAttribute) attributes[i]).getName() + "=\"" + escape(String.valueOf(attributes[i + 1]))
					+ "\"");
		}
	}

	/** Escapes the characters with a meaning in HTML text and attribute values. */
	private static String escape(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&' -> result.append("&amp;");
			case '<' -> result.append("&lt;");
			case '>' -> result.append("&gt;");
			case '"' -> result.append("&quot;");
			default -> result.append(c);
			}
		}
		return result.toString();
	}
}
