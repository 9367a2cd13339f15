package com.melnevo.index.code_change.refactoring_detection;

/** The decision of an {@link ILocalRefactoringDetector} at the current position of two token lists. */
public enum ELocalRefactoringDetectionResult {

	/** The tokens differ essentially. */
	REAL_CHANGE,

	/** The tokens are equal or differ by a refactoring only. */
	REFACTORING,

	/** The detector cannot decide; other detectors are asked. */
	NO_DECISION
}
