package org.solmerio.engine.core.conqatdoc;

import java.io.PrintStream;

/**
 * Holds the style sheet of the SolmeRio documentation pages (e.g. the service
 * documentation), which these pages embed in a style element. The style sheet
 * contains no characters that HTML text escaping would change.
 */
public class SolmeRioDocCSSMananger {

	/** The single instance. */
	private static final SolmeRioDocCSSMananger INSTANCE = new SolmeRioDocCSSMananger();

	/** The rules of the style sheet: selector and declarations. */
	private static final String[][] RULES = { { "body", "max-width: 960px;" },
			{ "h1", "border-bottom: 1px solid #cccccc; padding-bottom: 4px;" },
			{ "h2", "color: #444444;" }, { "p", "margin: 6px 0;" },
			{ "ul", "margin: 4px 0 12px 0; padding-left: 24px;" }, { "li", "margin: 2px 0;" },
			{ "strong", "color: #333333;" } };

	/** Constructor. */
	private SolmeRioDocCSSMananger() {
		// singleton
	}

	/** Returns the single instance. */
	public static SolmeRioDocCSSMananger getInstance() {
		return INSTANCE;
	}

	/** Writes the style sheet to the stream. */
	public void writeOut(PrintStream stream) {
		for (String[] rule : RULES) {
			stream.println(rule[0] + " { " + rule[1] + " }");
		}
	}
}
