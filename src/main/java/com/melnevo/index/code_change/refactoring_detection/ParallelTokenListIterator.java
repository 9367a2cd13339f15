package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Iterates over the two lists of tokens simultaneously.
 */
public class ParallelTokenListIterator {

    /** The iterator over the old token list */
    private final TypeAwareTokenListIterator oldTokenListIterator;

    /** The iterator over the new token list */
    private final TypeAwareTokenListIterator newTokenListIterator;

    /** Constructor. */
    public ParallelTokenListIterator(List<IToken> oldTokens, ScopedTypeLookup oldTypeLookup, List<IToken> newTokens, ScopedTypeLookup newTypeLookup) {
        oldTokenListIterator = new TypeAwareTokenListIterator(oldTokens, oldTypeLookup);
        newTokenListIterator = new TypeAwareTokenListIterator(newTokens, newTypeLookup);
    }

    /** @see #oldTokenListIterator */
    public TypeAwareTokenListIterator getOldTokenListIterator() {
        return oldTokenListIterator;
    }

    /** @see #newTokenListIterator */
    public TypeAwareTokenListIterator getNewTokenListIterator() {
        return newTokenListIterator;
    }

    /**
     * Resets the iterator to the first token in both lists.
     */
    public void reset() {
        oldTokenListIterator.setTokenPos(0);
        newTokenListIterator.setTokenPos(0);
    }

    /**
     * Moves to the next token at the same time in both lists.
     *
     * @return a value indicating whether there are more tokens to read.
     */
    public boolean next() {
        // Advancing stops once either list is exhausted, so the two positions never drift further
        // apart by a call to next().
        if (hasMoreTokens()) {
            oldTokenListIterator.incTokenPos(1);
            newTokenListIterator.incTokenPos(1);
        }

        return hasMoreTokens();
    }

    /** Returns the text of the current old token. */
    public String getOldTokenText() {
        return oldTokenListIterator.getCurrentToken().getText();
    }

    /** Returns the text of the current new token. */
    public String getNewTokenText() {
        return newTokenListIterator.getCurrentToken().getText();
    }

    /**
     * Returns true if the current new token is of one of the given types and the current old token
     * has the same type.
     */
    public boolean bothAreAnyOfType(EnumSet<ETokenType> tokenTypes) {
        // Only the new token's type is tested against the set; the old token must merely have the
        // same type.
        return newTokenListIterator.isOfAnyType(0, tokenTypes)
                && oldTokenListIterator.getCurrentToken().getType() == newTokenListIterator.getCurrentToken().getType();
    }

    /**
     * Returns true if the old and new tokens at the given offset both match the given type sequence.
     */
    public boolean bothMatchTypeSequence(int offset, ETokenType... tokenTypes) {
        // Both sides must match the whole type sequence starting at the given offset.
        return oldTokenListIterator.isOfType(offset, tokenTypes)
                && newTokenListIterator.isOfType(offset, tokenTypes);
    }

    public boolean bothMatchTypePattern(int offset, TokenTypePattern pattern) {
        return oldTokenListIterator.matchesFollowing(offset, pattern) && newTokenListIterator.matchesFollowing(offset, pattern);
    }

    /**
     * @return true if both token lists have more tokens left.
     */
    public boolean hasMoreTokens() {
        // False as soon as one list is exhausted, even if the other still has tokens.
        return oldTokenListIterator.hasCurrentToken() && newTokenListIterator.hasCurrentToken();
    }

    /** Returns the type info of the variable with the given name in the old token list. */
    public TypedVariable getOldTypeInfo(String variableName) {
        return oldTokenListIterator.getTypeInfo(variableName);
    }

    /** Returns the type info of the variable with the given name in the new token list. */
    public TypedVariable getNewTypeInfo(String variableName) {
        return newTokenListIterator.getTypeInfo(variableName);
    }

    /** Delegate method */
    public boolean tokenNameAndTypesEqual() {
        return oldTokenListIterator.currentTokenNameAndTypesEqual(newTokenListIterator);
    }

    /**
     * @return true if both lists have no tokens left.
     */
    public boolean bothEndsReached() {
        // Both must be exhausted together; this is the equality condition used by
        // areStatementsEqual.
        return !oldTokenListIterator.hasCurrentToken() && !newTokenListIterator.hasCurrentToken();
    }

    /**
     * If the old tokens at the current position equal the given token list,
     * this moves {@link #oldTokenListIterator} to the last of these tokens.
     * Otherwise, nothing is done.
     * @return true if the old tokens at the current position equal the given token list.
     */
    public boolean oldEquals(List<IToken> sublist) {
        boolean contains = oldTokenListIterator.isSublist(sublist);
        if (contains) {
            // The iterator ends on the last matched token, not after it, so the caller's next()
            // steps past the sublist. For a three-token sublist the position moves by two.
            oldTokenListIterator.incTokenPos(sublist.size() - 1);
        }
        return contains;
    }

    /**
     * If the new tokens at the current position equal the given token list,
     * this moves {@link #newTokenListIterator} to the last of these tokens.
     * Otherwise, nothing is done.
     * @return true if the new tokens at the current position equal the given token list.
     */
    public boolean newEquals(List<IToken> sublist) {
        boolean contains = newTokenListIterator.isSublist(sublist);
        if (contains) {
            newTokenListIterator.incTokenPos(sublist.size() - 1);
        }
        return contains;
    }

    /**
     * If the old tokens match one of the patterns and the new tokens match the other one,
     * skips the matched pattern in both token lists.
     * <p>
     * If you need to skip patterns on either side independently,
     * use {@link #skipIfPresent(TokenTypePattern...)}.
     *
     * @return true if any token has been skipped.
     */
    public boolean skipIfMatchesInAnyDirection(TokenTypePattern patternA, TokenTypePattern patternB) {
        boolean oldMatchesA = oldTokenListIterator.matchesFollowing(patternA);
        boolean oldMatchesB = oldTokenListIterator.matchesFollowing(patternB);
        boolean newMatchesA = newTokenListIterator.matchesFollowing(patternA);
        boolean newMatchesB = newTokenListIterator.matchesFollowing(patternB);

        // Patterns are skipped only when the two sides match different patterns; if both sides
        // match the same pattern nothing is skipped here.
        if (oldMatchesA && newMatchesB) {
            oldTokenListIterator.skip(patternA);
            newTokenListIterator.skip(patternB);
            return true;
        } else if (oldMatchesB && newMatchesA) {
            oldTokenListIterator.skip(patternB);
            newTokenListIterator.skip(patternA);
            return true;
        } else {
            return false;
        }
    }

    /**
     * For the given patterns, checks if they match in the old or new token list and if they do,
     * skips them in that list, independently of the other list.
     * <p>
     * If both sides need to match, use {@link #skipIfMatchesInAnyDirection(TokenTypePattern, TokenTypePattern)}.
     *
     * @return true if any token has been skipped.
     */
    public boolean skipIfPresent(TokenTypePattern... tokenTypePatterns) {
        boolean skipped = false;
        // Each pattern is tested at the position left by the previous pattern's skip, so the order
        // of patterns matters.
        for (TokenTypePattern tokenTypePattern : tokenTypePatterns) {
            boolean oldMatches = oldTokenListIterator.matchesFollowing(tokenTypePattern);
            boolean newMatches = newTokenListIterator.matchesFollowing(tokenTypePattern);

            if (oldMatches) {
                oldTokenListIterator.skip(tokenTypePattern);
                skipped = true;
            }
            if (newMatches) {
                newTokenListIterator.skip(tokenTypePattern);
                skipped = true;
            }
        }
        return skipped;
    }

    /** Returns the concatenated string representation of both iterators. */
    @Override
    public String toString() {
        return oldTokenListIterator + "\n" + newTokenListIterator;
    }
}
