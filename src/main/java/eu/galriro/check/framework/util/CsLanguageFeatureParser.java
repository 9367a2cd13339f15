package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads language features of C#. */
public class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Constructor. */
	/* package */ CsLanguageFeatureParser() {
		super(Set.of("Exception", "ApplicationException", "SystemException", "System.Exception",
				"System.ApplicationException", "System.SystemException"));
	}

	/**
	 * Returns the tokens of the constructor initializer ({@code : base(...)} or
	 * {@code : this(...)}) of a constructor, from the keyword to the closing
	 * parenthesis; empty if there is none.
	 */
	public List<IToken> getBaseCallParameterTokens(ShallowEntity constructor) {
		List<IToken> tokens = constructor.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		if (open < 0) {
			return new ArrayList<>();
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (close < 0 || close + 2 >= tokens.size() || tokens.get(close + 1).getType() != ETokenType.COLON) {
			return new ArrayList<>();
		}
		int end = TokenStreamUtils.firstTokenOfType(tokens, close + 2, ETokenType.LBRACE);
		if (end < 0) {
			end = tokens.size();
		}
		return new ArrayList<>(tokens.subList(close + 2, end));
	}
}
