package eu.galriro.check.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Base class of checks that report sequences of token texts (e.g. {@code sys . exit}) in entities. */
public abstract class TokenTextSequenceCheckBase extends EntityCheckBase {

	/**
	 * Reports each occurrence of the token texts, in sequence, among the own
	 * start tokens of the entity (that is not preceded by a dot).
	 */
	protected void checkEntity(ShallowEntity entity, String message, String... texts) {
		List<IToken> tokens = entity.ownStartTokens();
		for (int i = 0; i + texts.length <= tokens.size(); i++) {
			if (i > 0 && tokens.get(i - 1).getType() == ETokenType.DOT) {
				continue;
			}
			boolean matches = true;
			for (int j = 0; j < texts.length && matches; j++) {
				matches = tokens.get(i + j).getText().equals(texts[j]);
			}
			if (matches) {
				createFinding(message, tokens.get(i), tokens.get(i + texts.length - 1));
			}
		}
	}
}
