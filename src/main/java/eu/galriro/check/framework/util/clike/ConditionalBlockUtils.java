package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.ConditionalBlock.EConditionalBlockType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for conditional statements and their blocks. */
public final class ConditionalBlockUtils {

	/** Not instantiable. */
	private ConditionalBlockUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the block type of a conditional statement or clause label, or null for other entities. */
	public static EConditionalBlockType getBlockTypeFromEntity(ShallowEntity entity) {
		switch (entity.getSubtype()) {
		case "if":
			return EConditionalBlockType.IF;
		case "else if":
		case "elseif":
		case "elsif":
		case "elif":
			return EConditionalBlockType.ELSE_IF;
		case "else":
			return EConditionalBlockType.ELSE;
		case "switch":
			return EConditionalBlockType.SWITCH;
		case "case":
			return EConditionalBlockType.CASE;
		case "default":
			return EConditionalBlockType.DEFAULT;
		default:
			return null;
		}
	}

	/**
	 * Returns the tokens of the condition of a conditional statement (between the
	 * parentheses after the keyword) or of a case label (between keyword and
	 * colon); empty if there is none.
	 */
	public static List<IToken> extractCondition(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if ("case".equals(entity.getSubtype())) {
			int colon = TokenStreamUtils.lastTokenOfType(tokens, ETokenType.COLON, ETokenType.ARROW);
			return new ArrayList<>(tokens.subList(Math.min(1, tokens.size()), colon < 0 ? tokens.size() : colon));
		}
		return new ArrayList<>(TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN, ETokenType.RPAREN));
	}
}
