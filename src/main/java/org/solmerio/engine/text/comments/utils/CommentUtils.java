package org.solmerio.engine.text.comments.utils;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** Utility methods for the comments of token streams. */
public final class CommentUtils {

	private CommentUtils() {
		// utility class
	}

	/** Returns the comment tokens (tokens of class {@link ETokenClass#COMMENT}) of the given tokens, in order. */
	public static List<IToken> getCommentTokens(List<IToken> tokens) {
		List<IToken> comments = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				comments.add(token);
			}
		}
		return comments;
	}
}
