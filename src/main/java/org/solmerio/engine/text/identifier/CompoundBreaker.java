package org.solmerio.engine.text.identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Breaks compound identifiers (e.g. "maxLineLength", "MAX_LINE_LENGTH", "HTTPServer") into their words, for
 * presenting technical names in a readable form.
 */
public class CompoundBreaker {

	private CompoundBreaker() {
		// utility class
	}

	/**
	 * Breaks the given compound identifier into its parts. Parts are separated at every character that is neither
	 * letter nor digit (e.g. underscores), where a lower-case letter or digit is followed by an upper-case letter
	 * ("maxSize" gives "max", "Size"), and before the last upper-case letter of an upper-case run that is followed by
	 * a lower-case letter ("HTTPServer" gives "HTTP", "Server"). Empty parts are dropped.
	 * 
	 * @param toLowerCase
	 *            if true, the parts are returned in lower case; otherwise their case is kept.
	 */
	public static List<String> breakCompound(String compound, boolean toLowerCase) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < compound.length(); i++) {
			char c = compound.charAt(i);
			if (!Character.isLetterOrDigit(c)) {
				addPart(parts, current, toLowerCase);
				continue;
			}
			if (current.length() > 0 && Character.isUpperCase(c)) {
				char previous = current.charAt(current.length() - 1);
				boolean nextIsLower = i + 1 < compound.length() && Character.isLowerCase(compound.charAt(i + 1));
				if (!Character.isUpperCase(previous) || nextIsLower) {
					addPart(parts, current, toLowerCase);
				}
			}
			current.append(c);
		}
		addPart(parts, current, toLowerCase);
		return parts;
	}

	/** Adds the collected part (if not empty) to the parts and clears it. */
	private static void addPart(List<String> parts, StringBuilder current, boolean toLowerCase) {
		if (current.length() == 0) {
			return;
		}
		String part = current.toString();
		if (toLowerCase) {
			part = part.toLowerCase(Locale.ROOT);
		}
		parts.add(part);
		current.setLength(0);
	}
}
