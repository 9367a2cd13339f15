/*
 * Builds a complete HTML page in memory and returns it as an HTML result. process writes the
 * standard header and the html, head and body skeleton. It delegates the head contents to addHead
 * and the body contents to the subclass's addBody. addHead adds a UTF-8 meta tag, the subclass's
 * title and a link to the base style sheet, so an override should call it to keep them.
 * insertSolmeRioDocStyles is an optional helper that inlines the doc style sheet.
 */
package org.solmerio.engine.service.base;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.core.conqatdoc.SolmeRioDocCSSMananger;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for HTML-based services. Provides a service scheme for
 * subclasses.
 * 
 */
public abstract class HtmlPageServiceBase extends SolmeRioServiceBase {
	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The whole page is gathered in this string buffer, so nothing is sent before the markup
		// is complete.
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter),
				CSSMananger.getInstance());

		// The standard header must come before the html element opens.
		writer.addStdHeader();
		writer.openElement(EHTMLElement.HTML);

		writer.openElement(EHTMLElement.HEAD);
		// The head is filled and closed before the body opens, which keeps the elements properly
		// nested.
		addHead(query, writer);
		writer.closeElement(EHTMLElement.HEAD);

		writer.openElement(EHTMLElement.BODY);
		addBody(query, writer);
		writer.closeElement(EHTMLElement.BODY);

		writer.closeElement(EHTMLElement.HTML);
		// The writer is closed before the buffer is read, so all written markup is present in
		// stringWriter.
		writer.close();

		return new HttpResult(EMimeType.HTML, stringWriter.toString());
	}

	/** Adds the header section of the page. */
	protected void addHead(HttpQuery query, HTMLWriter writer)
			throws ServiceException {
		// The meta tag declares the page as XHTML in UTF-8.
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV,
				"content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");

		writer.addClosedTextElement(EHTMLElement.TITLE, getTitle(query));

		// The href comes from CssService.FILE_NAME, giving "/solmerio.css", so renaming that
		// constant moves both ends together.
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL,
				"stylesheet", EHTMLAttribute.TYPE, "text/css",
				EHTMLAttribute.HREF, "/" + CssService.FILE_NAME);
	}

	/** Inserts the SolmeRioDoc stylesheet. */
	protected void insertSolmeRioDocStyles(HTMLWriter writer) {
		writer.openElement(EHTMLElement.STYLE);

		ByteArrayOutputStream cssContent = new ByteArrayOutputStream();

		PrintStream printStream = new PrintStream(cssContent);
		// The doc CSS is collected in a byte buffer first, because the manager writes to a
		// PrintStream.
		SolmeRioDocCSSMananger.getInstance().writeOut(printStream);
		printStream.close();

		// The buffered bytes are turned back into text and placed inside the style element.
		writer.addText(StringUtils.bytesToString(cssContent.toByteArray()));

		writer.closeElement(EHTMLElement.STYLE);

	}

	/** Returns the title of the page. */
	protected abstract String getTitle(HttpQuery query) throws ServiceException;

	/** Adds the body section of the page. */
	protected abstract void addBody(HttpQuery query, HTMLWriter writer)
			throws ServiceException;
}
