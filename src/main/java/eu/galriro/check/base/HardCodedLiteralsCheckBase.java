package eu.galriro.check.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Base class of checks that report hard-coded literals of a certain form
 * (e.g. passwords). A string or character literal whose value (without
 * quotes) matches the literal expression is reported if the statement also
 * contains an identifier that may hold such a value (e.g. {@code password}),
 * or always if {@link #findAllMatchingLiteral()} is set.
 */
public abstract class HardCodedLiteralsCheckBase extends EntityCheckBase {

	/** Returns the message of the findings. */
	protected abstract String getFindingsMessageText();

	/** Returns whether the identifier may hold the kind of value searched for. */
	protected abstract boolean isMatchingIdentifier(IToken identifier);

	/** Returns the regular expression the literal values must match (completely). */
	protected abstract String getLiteralRegex();

	/** Returns whether literals are reported without a matching identifier in their statement. */
	protected boolean findAllMatchingLiteral() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (!findAllMatchingLiteral() && tokens.stream()
				.noneMatch(token -> token.getType() == ETokenType.IDENTIFIER && isMatchingIdentifier(token))) {
			return;
		}
		Pattern literalPattern = Pattern.compile(getLiteralRegex());
		for (IToken token : tokens) {
			if (token.getType() != ETokenType.STRING_LITERAL && token.getType() != ETokenType.CHARACTER_LITERAL) {
				continue;
			}
			if (literalPattern.matcher(unquote(token.getText())).matches()) {
				createFinding(getFindingsMessageText(), token);
			}
		}
	}

	/** Returns the literal text without prefix (e.g. {@code u}) and quotes. */
	private static String unquote(String literal) {
		int quote = 0;
		while (quote < literal.length() && "\"'`".indexOf(literal.charAt(quote)) < 0) {
			quote++;
		}
		if (quote >= literal.length()) {
			return literal;
		}
		int end = literal.length();
		if (end - 1 > quote && literal.charAt(end - 1) == literal.charAt(quote)) {
			end--;
		}
		return literal.substring(quote + 1, end);
	}
}
