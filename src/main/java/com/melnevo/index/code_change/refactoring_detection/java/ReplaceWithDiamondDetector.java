package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.TypeAwareTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Detects the replacement of explicit type arguments of a constructor call by the diamond operator or vice versa,
 * e.g. {@code new ArrayList<String>()} and {@code new ArrayList<>()}.
 */
public class ReplaceWithDiamondDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		TypeAwareTokenListIterator oldIterator = parallelTokenListIterator.getOldTokenListIterator();
		TypeAwareTokenListIterator newIterator = parallelTokenListIterator.getNewTokenListIterator();
		if (!parallelTokenListIterator.bothMatchTypeSequence(-1, ETokenType.LT)
				|| !followsConstructorCall(oldIterator) || !followsConstructorCall(newIterator)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		boolean oldIsDiamond = oldIterator.isOfType(0, ETokenType.GT);
		boolean newIsDiamond = newIterator.isOfType(0, ETokenType.GT);
		if (oldIsDiamond == newIsDiamond) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		TypeAwareTokenListIterator explicitIterator = oldIterator;
		if (oldIsDiamond) {
			explicitIterator = newIterator;
		}
		if (!skipToClosingAngleBracket(explicitIterator)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		// both iterators are now at the closing '>'
		return ELocalRefactoringDetectionResult.REFACTORING;
	}

	/**
	 * Returns whether the '&lt;' before the current position follows {@code new} and a (possibly qualified) type name.
	 */
	private static boolean followsConstructorCall(TypeAwareTokenListIterator iterator) {
		int offset = -2;
		while (iterator.isOfType(offset, ETokenType.IDENTIFIER)) {
			if (iterator.isOfType(offset - 1, ETokenType.NEW)) {
				return true;
			}
			if (!iterator.isOfType(offset - 1, ETokenType.DOT)) {
				return false;
			}
			offset -= 2;
		}
		return false;
	}

	/**
	 * Moves the iterator (inside type arguments) to the '&gt;' closing them, counting nested type arguments. Returns
	 * false (leaving the position unspecified) if there is none.
	 */
	private static boolean skipToClosingAngleBracket(TypeAwareTokenListIterator iterator) {
		int depth = 1;
		while (iterator.hasCurrentToken()) {
			ETokenType type = iterator.getCurrentToken().getType();
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT) {
				depth--;
				if (depth == 0) {
					return true;
				}
			}
			iterator.incTokenPos(1);
		}
		return false;
	}
}
