package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/** A refactoring detector strategy for arbitrary regions (e.g. whole files of languages without methods). */
public interface IRegionRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MatchRegion> {
	// only fixes the kind of regions
}
