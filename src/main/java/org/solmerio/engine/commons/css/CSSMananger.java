package org.solmerio.engine.commons.css;

import java.io.PrintStream;

import org.solmerio.lib.commons.html.CSSManagerBase;

/**
 * The CSS manager of the HTML pages that SolmeRio writes with an
 * {@link org.solmerio.lib.commons.html.HTMLWriter}. It holds the common base
 * style sheet, which the CSS service sends out and the pages link: the default
 * declarations for the document as a whole and the declarations for the
 * elements the pages use.
 */
public class CSSMananger extends CSSManagerBase {

	/** The single instance. */
	private static final CSSMananger INSTANCE = new CSSMananger();

	/** The default declarations, for the document as a whole. */
	private static final String[][] DEFAULT_DECLARATIONS = {
			{ "html, body", "margin: 0; padding: 0; background-color: #ffffff; color: #222222;" },
			{ "body", "padding: 8px 16px; font-family: Arial, Helvetica, sans-serif; font-size: 14px; line-height: 1.4;" },
			{ "a", "color: #1a5fb4; text-decoration: none;" }, { "a:hover", "text-decoration: underline;" } };

	/** The declarations for the elements the pages use. */
	private static final String[][] DECLARATIONS = { { "h1", "font-size: 20px; margin: 20px 0 8px 0;" },
			{ "h2", "font-size: 17px; margin: 16px 0 6px 0;" }, { "h3", "font-size: 15px; margin: 12px 0 4px 0;" },
			{ "table", "border-collapse: collapse;" },
			{ "th, td", "border: 1px solid #cccccc; padding: 3px 6px; text-align: left; vertical-align: top;" },
			{ "th", "background-color: #eeeeee;" }, { "pre, code", "font-family: Consolas, Courier New, monospace;" } };

	/** Constructor. */
	private CSSMananger() {
		// singleton
	}

	/** Returns the single instance. */
	public static CSSMananger getInstance() {
		return INSTANCE;
	}

	/** Writes the default declarations (for the document as a whole) to the stream. */
	public void writeOutDefaultDeclarations(PrintStream stream) {
		writeOut(DEFAULT_DECLARATIONS, stream);
	}

	/** Writes the declarations for the elements of the pages to the stream. */
	public void writeOutDeclarations(PrintStream stream) {
		writeOut(DECLARATIONS, stream);
	}

	/** Writes the given selector/declaration pairs as CSS rules. */
	private static void writeOut(String[][] rules, PrintStream stream) {
		for (String[] rule : rules) {
			stream.println(rule[0] + " { " + rule[1] + " }");
		}
	}
}
