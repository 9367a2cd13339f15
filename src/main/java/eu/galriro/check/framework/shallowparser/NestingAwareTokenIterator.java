package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over tokens and keeps track of the nesting depth given by opening
 * and closing token types. Opening and closing tokens themselves count to the
 * outer level.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The types that open a nesting level. */
	private final List<ETokenType> openTypes;

	/** The types that close a nesting level. */
	private final List<ETokenType> closeTypes;

	/** The index of the next token. */
	private int index;

	/** The nesting depth of the token returned last. */
	private int depth;

	/** The nesting depth after the token returned last. */
	private int nextDepth;

	/** Constructor. */
	public NestingAwareTokenIterator(List<IToken> tokens, int startIndex, List<ETokenType> openTypes,
			List<ETokenType> closeTypes) {
		this.tokens = tokens;
		this.index = startIndex;
		this.openTypes = openTypes;
		this.closeTypes = closeTypes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return index < tokens.size();
	}

	/** {@inheritDoc} */
	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		IToken token = tokens.get(index++);
		if (closeTypes.contains(token.getType())) {
			nextDepth = Math.max(0, nextDepth - 1);
		}
		depth = nextDepth;
		if (openTypes.contains(token.getType())) {
			nextDepth++;
		}
		return token;
	}

	/** Returns whether the token returned last is not nested. */
	public boolean isTopLevel() {
		return depth == 0;
	}

	/** Returns the nesting depth of the token returned last. */
	public int getDepth() {
		return depth;
	}

	/** Returns the index of the token returned last. */
	public int getCurrentIndex() {
		return index - 1;
	}
}
