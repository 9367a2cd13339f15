package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for single tokens. */
public final class TokenUtils {

	/** Not instantiable. */
	private TokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether both tokens have the same type and text. */
	public static boolean isEqualTypeAndText(IToken first, IToken second) {
		return first.getType() == second.getType() && first.getText().equals(second.getText());
	}

	/** Returns whether the token is a comment. */
	public static boolean isCommentToken(IToken token) {
		return token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}

	/**
	 * Returns the number of lines that hold a token of one of the token classes and are not yet in the set of
	 * counted lines; these lines are added to the set. A token spanning several lines counts for all of them.
	 */
	public static int getTokenLineCount(Set<ETokenType.ETokenClass> tokenClasses, Collection<IToken> tokens,
			Set<Integer> countedLines) {
		int count = 0;
		for (IToken token : tokens) {
			if (!tokenClasses.contains(token.getType().getTokenClass())) {
				continue;
			}
			int lastLine = token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
			for (int line = token.getLineNumber(); line <= lastLine; line++) {
				if (countedLines.add(line)) {
					count++;
				}
			}
		}
		return count;
	}
}
