package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/**
 * A language-specific strategy deciding whether a changed region differs from its match by refactorings only.
 *
 * @param <T>
 *            the kind of regions the strategy handles
 */
public interface IRefactoringDetectorStrategy<T extends MatchRegion> {

	/**
	 * Returns whether the given (matched) new region differs from its match by refactorings only. The contents of both
	 * must be loaded.
	 */
	boolean containsRefactoringsOnly(T newRegion);
}
