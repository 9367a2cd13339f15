package org.solmerio.engine.sourcecode.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Builds messages (e.g. for errors and assertions) that point to a piece of source code. */
public final class SourceCodeMessageUtils {

	/** Not instantiable. */
	private SourceCodeMessageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a message for the given tokens: the message, the location of the first token (the given
	 * uniform path, or the origin of the token if the path is null, and its line) and the text of the
	 * tokens.
	 */
	public static String createMessage(String message, List<IToken> tokens, String uniformPath) {
		StringBuilder result = new StringBuilder(message);
		if (tokens == null || tokens.isEmpty()) {
			if (uniformPath != null) {
				result.append(" in ").append(uniformPath);
			}
			return result.toString();
		}
		IToken first = tokens.get(0);
		String location = uniformPath;
		if (location == null) {
			location = first.getOriginId();
		}
		result.append(" at ");
		if (location != null) {
			result.append(location).append(':');
		}
		result.append("line ").append(first.getLineNumber() + 1);
		result.append(": ").append(TokenStreamTextUtils.concatTokenTexts(tokens, " "));
		return result.toString();
	}
}
