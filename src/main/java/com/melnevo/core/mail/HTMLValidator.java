package com.melnevo.core.mail;

import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseErrorList;
import org.jsoup.parser.Parser;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Checks the HTML code users give for the header and footer of mails. */
public final class HTMLValidator {

	/** Utility class, not to be instantiated. */
	private HTMLValidator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the fragment parses as HTML without errors (e.g. unclosed or stray tags). Null is valid. */
	public static boolean validate(String htmlFragment) {
		if (htmlFragment == null || htmlFragment.isEmpty()) {
			return true;
		}
		ParseErrorList errors = ParseErrorList.tracking(Integer.MAX_VALUE);
		Parser.parseFragment(htmlFragment, new Element("body"), "", errors);
		return errors.isEmpty();
	}
}
