package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * A lookahead on a token list whose current position can be moved, so one instance serves a whole pass over the
 * list. Positions past the end of the list yield null.
 */
public class UpdateableTokenListLookahead implements ILookahead<IToken, NeverThrownRuntimeException> {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The index of the current token. */
	private int currentIndex;

	/** Constructor. */
	public UpdateableTokenListLookahead(List<IToken> tokens, int currentIndex) {
		this.tokens = tokens;
		this.currentIndex = currentIndex;
	}

	/** Sets the index of the current token. */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	/** {@inheritDoc} */
	@Override
	public IToken lookahead(int distance) {
		int index = currentIndex + distance;
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index);
	}
}
