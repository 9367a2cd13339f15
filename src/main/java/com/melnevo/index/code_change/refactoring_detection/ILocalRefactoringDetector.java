package com.melnevo.index.code_change.refactoring_detection;

/**
 * Decides whether the old and new tokens at the current position of a {@link ParallelTokenListIterator} differ by a
 * refactoring only. A detector reporting {@link ELocalRefactoringDetectionResult#REFACTORING} leaves the iterators on
 * the last tokens of the refactoring (the caller then moves both to the next token); for other results the caller
 * restores the positions.
 */
@FunctionalInterface
public interface ILocalRefactoringDetector {

	/** Decides at the current position of the iterator. */
	ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator);
}
