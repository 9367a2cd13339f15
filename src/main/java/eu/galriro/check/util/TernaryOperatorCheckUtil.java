package eu.galriro.check.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Finds ternary operators ({@code c ? a : b}) in entities. */
public final class TernaryOperatorCheckUtil {

	/** Not instantiable. */
	private TernaryOperatorCheckUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the indices (in the own start tokens of the entity) of the
	 * question marks of ternary operators: a {@code ?} followed, at the same
	 * nesting level, by a {@code :} (null-conditional operators and nullable
	 * types are no ternaries).
	 */
	public static List<Integer> findOccurrenes(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.QUESTION && token.getText().equals("?") && hasColonAfter(tokens, i)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns whether a colon follows the index at the same nesting level (before the level closes). */
	private static boolean hasColonAfter(List<IToken> tokens, int index) {
		int depth = 0;
		for (int i = index + 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				if (depth == 0) {
					return false;
				}
				depth--;
			} else if (type == ETokenType.COLON && depth == 0) {
				return true;
			} else if (type == ETokenType.SEMICOLON || type == ETokenType.COMMA && depth == 0) {
				return false;
			}
		}
		return false;
	}
}
