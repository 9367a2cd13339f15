package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import java.util.List;

/** A refactoring detector strategy for method regions. */
public interface IMethodRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MethodMatchRegion> {

	/**
	 * Makes the strategy aware of the given new methods (with their matches) of the analyzed commit, e.g. to recognize
	 * calls of methods whose names changed.
	 */
	void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions);
}
