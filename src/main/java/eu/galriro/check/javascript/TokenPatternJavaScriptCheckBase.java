package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base check to find token sequences in an entity.
 */
public abstract class TokenPatternJavaScriptCheckBase extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Selects only outermost statements; nested statements are covered by the included tokens
		// of their enclosing statement, so each token is matched once.
		return "//STATEMENT[not(ancestor::STATEMENT)]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// includedTokens also covers nested tokens, unlike the ownStartTokens used in
		// UnacceptedTokensCheckBase.
		UnmodifiableList<IToken> tokens = entity.includedTokens();
		// Subclasses may read tokens up to index + pattern length - 1 relative to each returned
		// start index.
		List<Integer> foundSequenceIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0,
				tokens.size() - 1, getTokenPattern());

		for (int indexOfFindingSequence : foundSequenceIndices) {
			processFoundSequence(tokens, indexOfFindingSequence);
		}

	}

	/**
	 * Define a token sequence for which tokens should be searched for.
	 */
	protected abstract ETokenType[] getTokenPattern();

	/** Process the found sequence, e.g. create findings. */
	protected abstract void processFoundSequence(UnmodifiableList<IToken> tokens, int index) throws CheckException;

}
