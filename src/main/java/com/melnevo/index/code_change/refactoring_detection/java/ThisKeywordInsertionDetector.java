package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.typetracker.TypedVariable;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Detects functionally equivalent changes within a code block that arise from inserting 'this' keywords in front of
 * calls. For example: changing 'myMethod();' to 'this.myMethod();'. Similarly, it detects field/variable{@code x} usage
 * transformations into {@code this.x} and back again. To be functionally equivalent, it is required that neither the
 * inserted token, nor the token it replaced can be typed member variables. This is decided from the type information
 * provided by the token list iterator.
 */
public class ThisKeywordInsertionDetector implements ILocalRefactoringDetector {

	/**
	 * Returns NO_DECISION unless a 'this' followed by the appendix can be skipped on exactly one
	 * side, so other detectors get to try.
	 */
	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// Attempt to skip an inserted or removed 'this' (plus appendix) in front of a name.
		if (!parallelTokenListIterator.skipIfMatchesInAnyDirection(
				new TokenTypePattern("<THIS>" + getThisAppendix()),
				new TokenTypePattern(""))) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		// After the skip both iterators point at the name that followed 'this', or at the token on
		// the side without it.
		String oldVariableName = parallelTokenListIterator.getOldTokenText();
		String newVariableName = parallelTokenListIterator.getNewTokenText();

		TypedVariable oldVariable = parallelTokenListIterator.getOldTypeInfo(oldVariableName);
		TypedVariable newVariable = parallelTokenListIterator.getNewTypeInfo(newVariableName);

		// If either name resolves to a typed variable, 'x' and 'this.x' may refer to different
		// things, such as a local shadowing a field.
		if (oldVariable != null || newVariable != null) {
			// Either the old variable or the new variable is a known typed variable, so the meaning may differ.
			return ELocalRefactoringDetectionResult.REAL_CHANGE;
		}

		// Only an identical name on both sides makes the inserted or removed 'this' a pure
		// refactoring.
		if (oldVariableName.equals(newVariableName)) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		return ELocalRefactoringDetectionResult.REAL_CHANGE;
	}

	/**
	 * Token pattern text matched right after <THIS>; subclasses can override it for other member
	 * access syntax.
	 */
	protected String getThisAppendix() {
		return "<DOT>";
	}

}
