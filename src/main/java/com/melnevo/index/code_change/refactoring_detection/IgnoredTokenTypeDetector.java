package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Treats tokens of the given types as irrelevant (e.g. {@code final} in Java): if such tokens occur at the current
 * position of one or both token lists, they are skipped, and the difference counts as a refactoring if the tokens
 * after them are equal (or both lists end there).
 */
public class IgnoredTokenTypeDetector implements ILocalRefactoringDetector {

	/** The ignored token types. */
	private final EnumSet<ETokenType> ignoredTokenTypes;

	/** Constructor. */
	public IgnoredTokenTypeDetector(EnumSet<ETokenType> ignoredTokenTypes) {
		this.ignoredTokenTypes = ignoredTokenTypes;
	}

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		TypeAwareTokenListIterator oldIterator = parallelTokenListIterator.getOldTokenListIterator();
		TypeAwareTokenListIterator newIterator = parallelTokenListIterator.getNewTokenListIterator();
		boolean skipped = skipIgnoredTokens(oldIterator) | skipIgnoredTokens(newIterator);
		if (!skipped) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		if (!oldIterator.hasCurrentToken() && !newIterator.hasCurrentToken()) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		if (oldIterator.currentTokenNameAndTypesEqual(newIterator)) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/** Moves the iterator past all ignored tokens at its position; returns whether any were skipped. */
	private boolean skipIgnoredTokens(TypeAwareTokenListIterator iterator) {
		boolean skipped = false;
		while (iterator.isOfAnyType(0, ignoredTokenTypes)) {
			iterator.incTokenPos(1);
			skipped = true;
		}
		return skipped;
	}
}
