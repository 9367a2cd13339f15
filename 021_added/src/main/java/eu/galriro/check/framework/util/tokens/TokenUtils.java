package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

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
}
