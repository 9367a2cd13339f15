package eu.galriro.check.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.List;

/**
 * Base class of checks reporting private fields that are never used: a field
 * counts as used if its name occurs in the processed entities (as plain name,
 * or qualified with {@code this} where a local variable hides it).
 */
public abstract class CLikeAvoidUnusedPrivateFieldsCheckBase extends CLikeFieldUsageCheckBase {

	/** Constructor. */
	public CLikeAvoidUnusedPrivateFieldsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		super(languageFeatureParser);
	}

	/** {@inheritDoc} Succeeds if the field is used in the tokens. */
	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, boolean isShadowed) {
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || !token.getText().equals(fieldName)) {
				continue;
			}
			boolean qualifiedWithThis = i >= 2 && tokens.get(i - 1).getType() == ETokenType.DOT
					&& tokens.get(i - 2).getType() == ETokenType.THIS;
			boolean memberOfOther = i >= 1 && tokens.get(i - 1).getType() == ETokenType.DOT && !qualifiedWithThis;
			if (qualifiedWithThis || (!memberOfOther && !isShadowed)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(String fieldName) {
		return "Unused private field `" + fieldName + "`";
	}
}
