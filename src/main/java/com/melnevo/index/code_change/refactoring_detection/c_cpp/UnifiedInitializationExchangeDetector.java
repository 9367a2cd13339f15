/*
 * Lets C++ initializer forms such as int i = 42 and int i{ 42 } count as refactorings by accepting
 * the differing opener or closer tokens; anything else gets NO_DECISION.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Detects changes from <code>int i = 42</code> to <code>int i{ 42 }</code> or vice versa. Designed for C++.
 */
public class UnifiedInitializationExchangeDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		if (parallelTokenListIterator.skipIfPresent(new TokenTypePattern("<EQ>"), new TokenTypePattern("<LBRACE>"),
				new TokenTypePattern("<LPAREN>"))) {
			// After an opener is skipped, both sides step back one token, unlike the closer
			// branch, which keeps the position skipIfPresent leaves.
			parallelTokenListIterator.getOldTokenListIterator()
					.setTokenPos(parallelTokenListIterator.getOldTokenListIterator().getTokenPos() - 1);
			parallelTokenListIterator.getNewTokenListIterator()
					.setTokenPos(parallelTokenListIterator.getNewTokenListIterator().getTokenPos() - 1);
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		if (parallelTokenListIterator.skipIfPresent(new TokenTypePattern("<RBRACE>"), new TokenTypePattern("<RPAREN>"))) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

}
