package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Iterates over a list of tokens, knowing the variables (with their types) visible in the code of the tokens. The
 * position may lie outside the list; then there is no current token.
 */
public class TypeAwareTokenListIterator {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The variables visible in the code of the tokens (may be null). */
	private final ScopedTypeLookup typeLookup;

	/** The current position. */
	private int tokenPos = 0;

	/** Constructor. */
	public TypeAwareTokenListIterator(List<IToken> tokens, ScopedTypeLookup typeLookup) {
		this.tokens = tokens;
		this.typeLookup = typeLookup;
	}

	/** Returns the current position. */
	public int getTokenPos() {
		return tokenPos;
	}

	/** Sets the current position. */
	public void setTokenPos(int tokenPos) {
		this.tokenPos = tokenPos;
	}

	/** Moves the current position by the given number of tokens. */
	public void incTokenPos(int increment) {
		tokenPos += increment;
	}

	/** Returns whether there is a token at the current position. */
	public boolean hasCurrentToken() {
		return isValidIndex(tokenPos);
	}

	/** Returns the token at the current position. */
	public IToken getCurrentToken() {
		return tokens.get(tokenPos);
	}

	/** Returns the token at the given (absolute) index. */
	public IToken getToken(int index) {
		return tokens.get(index);
	}

	/** Returns whether the given index lies within the tokens. */
	private boolean isValidIndex(int index) {
		return index >= 0 && index < tokens.size();
	}

	/**
	 * Returns whether the tokens starting at the given offset from the current position have the given types, in
	 * this order.
	 */
	public boolean isOfType(int offset, ETokenType... types) {
		for (int i = 0; i < types.length; i++) {
			int index = tokenPos + offset + i;
			if (!isValidIndex(index) || tokens.get(index).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the token at the given offset from the current position has one of the given types. */
	public boolean isOfAnyType(int offset, EnumSet<ETokenType> types) {
		int index = tokenPos + offset;
		return isValidIndex(index) && types.contains(tokens.get(index).getType());
	}

	/** Returns whether the pattern matches the tokens starting at the current position. */
	public boolean matchesFollowing(TokenTypePattern pattern) {
		return matchesFollowing(0, pattern);
	}

	/** Returns whether the pattern matches the tokens starting at the given offset from the current position. */
	public boolean matchesFollowing(int offset, TokenTypePattern pattern) {
		return pattern.getMatchLength(tokens, tokenPos + offset) >= 0;
	}

	/** Moves the current position past the tokens matched by the pattern at the current position (if it matches). */
	public void skip(TokenTypePattern pattern) {
		tokenPos += Math.max(0, pattern.getMatchLength(tokens, tokenPos));
	}

	/** Returns the variable visible under the given name, or null. */
	public TypedVariable getTypeInfo(String variableName) {
		if (typeLookup == null) {
			return null;
		}
		return typeLookup.getTypeInfo(variableName);
	}

	/** Returns whether both iterators have a current token and these have the same text and type. */
	public boolean currentTokenNameAndTypesEqual(TypeAwareTokenListIterator other) {
		if (!hasCurrentToken() || !other.hasCurrentToken()) {
			return false;
		}
		IToken token = getCurrentToken();
		IToken otherToken = other.getCurrentToken();
		return token.getType() == otherToken.getType() && token.getText().equals(otherToken.getText());
	}

	/**
	 * Returns whether the tokens starting at the current position equal (in text and type) the given tokens.
	 */
	public boolean isSublist(List<IToken> sublist) {
		for (int i = 0; i < sublist.size(); i++) {
			int index = tokenPos + i;
			if (!isValidIndex(index)) {
				return false;
			}
			IToken token = tokens.get(index);
			if (token.getType() != sublist.get(i).getType() || !token.getText().equals(sublist.get(i).getText())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			if (i == tokenPos) {
				builder.append("-> ");
			}
			builder.append(tokens.get(i).getText()).append(' ');
		}
		return builder.toString().trim();
	}
}
