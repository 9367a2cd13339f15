package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for searching and joining token lists by token texts. */
public final class TokenStreamTextUtils {

	/** Not instantiable. */
	private TokenStreamTextUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the texts of the tokens joined without separator. */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Returns the texts of the tokens joined with the given separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}

	/** Returns the texts of the tokens as a new list. */
	public static List<String> getTokenTexts(List<IToken> tokens) {
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			result.add(token.getText());
		}
		return result;
	}

	/** Returns whether the tokens starting at the given index have the given texts. */
	public static boolean hasSequence(List<IToken> tokens, int startIndex, String... texts) {
		if (startIndex < 0 || startIndex + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			if (!tokens.get(startIndex + i).getText().equals(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the first occurrence (at or after the start index) of
	 * the given texts whose first token has the given type, or -1.
	 */
	public static int findSequence(List<IToken> tokens, int startIndex, ETokenType firstTokenType, String... texts) {
		List<Integer> indices = findAllSequences(tokens, startIndex, firstTokenType, texts);
		if (indices.isEmpty()) {
			return -1;
		}
		return indices.get(0);
	}

	/**
	 * Returns the indices of all occurrences (at or after the start index) of the
	 * given texts whose first token has the given type.
	 */
	public static List<Integer> findAllSequences(List<IToken> tokens, int startIndex, ETokenType firstTokenType,
			String... texts) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (tokens.get(i).getType() == firstTokenType && hasSequence(tokens, i, texts)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the index of the first token with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, String text) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token in the index range with the given text (case ignored), or -1. */
	public static int findFirstCaseInsensitive(List<IToken> tokens, int startIndex, int endIndex, String text) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token whose text is one of the given texts, or -1. */
	public static int findFirst(List<IToken> tokens, Set<String> texts) {
		for (int i = 0; i < tokens.size(); i++) {
			if (texts.contains(tokens.get(i).getText())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether one of the tokens has the given text. */
	public static boolean contains(List<IToken> tokens, String text) {
		return findFirst(tokens, text) >= 0;
	}

	/** Returns whether the token has the given type and text. */
	public static boolean is(IToken token, ETokenType type, String text) {
		return token.getType() == type && token.getText().equals(text);
	}

	/** Returns the index of the first token with the given text (case ignored), or -1. */
	public static int findFirstCaseInsensitive(List<IToken> tokens, String text) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}
}
