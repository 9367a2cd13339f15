package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Detects number literals that differ only in the case of their letters (e.g. {@code 10L} and {@code 10l}, or
 * {@code 0xFF} and {@code 0xff}), which does not change their value.
 */
public class NumberLiteralCasingChangeDetector implements ILocalRefactoringDetector {

	/** The types of number literals. */
	private static final EnumSet<ETokenType> NUMBER_LITERALS = EnumSet.of(ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL);

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		if (parallelTokenListIterator.bothAreAnyOfType(NUMBER_LITERALS) && parallelTokenListIterator.getOldTokenText()
				.equalsIgnoreCase(parallelTokenListIterator.getNewTokenText())) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}
}
