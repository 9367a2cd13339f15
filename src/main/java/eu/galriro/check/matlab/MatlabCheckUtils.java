package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility functions that work on Matlab tokens, such as function declarations and comments. The
 * %{ and %} (block comment syntax) is handled when extracting comment content.
 */
public class MatlabCheckUtils {

	/**
	 * Helper method to get all tokens up to the first rightParentheses or EOL. We assume the
	 * following code only conatins function declarations `function output = foo(bar)`
	 *
	 * @param tokens          tokens to get declaration from
	 * @param startTokenIndex index of the token to start the search at
	 * @return a list of declaration relevant tokens
	 */
	public static List<IToken> getFunctionDeclarationTokens(List<IToken> tokens,
			Integer startTokenIndex) {
		// The search stops at whichever comes first, ')' or end of line, so a header without
		// parentheses ends at its line end. The result is -1 when neither is found.
		int declEndIndex = TokenStreamUtils.firstTokenOfType(tokens, startTokenIndex,
				ETokenType.RPAREN, ETokenType.EOL);
		// The end of subList is exclusive, so the +1 keeps the closing ')' or EOL token itself.
		List<IToken> declaration = tokens.subList(startTokenIndex, declEndIndex + 1);
		declaration = filterDeclarationTokens(declaration);
		return declaration;
	}

	/**
	 * Filters a list of tokens for function declaration relevant token types:
	 * function,identifier,eq,(,),[,],array separator,comp
	 *
	 * @param tokens a stream of token
	 * @return list of tokens that are relevant for this check
	 */
	public static List<IToken> filterDeclarationTokens(List<IToken> tokens) {
		// The order is kept and a new list is returned. Tokens of other types, such as the EOL
		// terminator, are dropped.
		return tokens.stream()
				.filter(t -> MatlabFunctionDeclaration.DECLARATION_RELEVANT_TOKEN_TYPES
						.contains(t.getType()))
				.collect(Collectors.toList());
	}

	/**
	 * Checks whether a comment token line only contains whitespace or not
	 *
	 * @param commentLine the comment token
	 * @return true if there are only whitespaces after the %
	 */
	public static boolean isEmptyCommentLine(IToken commentLine) {
		// matches needs the whole text to match, so "%" and "%   " are empty, while "%%" or "%{"
		// are not.
		return commentLine.getText().matches("%\\s*");
	}

	/**
	 * @param commentLine the comment token
	 * @return return true if there is a word in the comment
	 */
	public static boolean hasWords(IToken commentLine) {
		// A digit or underscore also counts as a word character, so "% 1" is true.
		return commentLine.getText().matches(".*\\w.*");
	}

	/**
	 * @param commentToken A Matlab comment token
	 * @return the content of the comment without comment operators
	 */
	public static String getCommentContent(IToken commentToken) {
		String text = commentToken.getText();
		// A block comment loses both delimiters. Any other comment loses only one leading "%", so
		// "%% x" gives "% x".
		if (commentToken.getType() == ETokenType.TRADITIONAL_COMMENT) {
			text = StringUtils.stripPrefix(text, "%{");
			text = StringUtils.stripSuffix(text, "%}");
		} else {
			text = StringUtils.stripPrefix(text, "%");
		}
		return text;
	}

	/**
	 * @param commentToken A Matlab comment token
	 * @return the trimmed content of the comment without surrounding whitespaces or comment
	 *                     operators
	 */
	public static String getTrimmedCommentContent(IToken commentToken) {
		String text = getCommentContent(commentToken);
		return text.trim();
	}

	/**
	 * Trims the comment text, splits it at whitespaces and returns an array with the words.
	 *
	 * @param commentToken A Matlab comment token
	 * @return An array with the words of the comment token
	 */
	public static String[] getWordsSeperatedByWhiteSpace(IToken commentToken) {
		// Trimming first keeps split from producing a leading empty string. A comment with no
		// content still yields one empty element.
		return getTrimmedCommentContent(commentToken).split("\\s+");
	}

}
