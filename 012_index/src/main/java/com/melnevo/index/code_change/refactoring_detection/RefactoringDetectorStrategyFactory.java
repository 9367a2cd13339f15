/*
 * Picks the refactoring detector strategy for a language and hands the given rename detector to
 * each language-specific one. The C, C++ and C++/CLI cases share one strategy class that is told
 * which of the three it serves, and every other language falls to a strategy built without the
 * rename detector.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.c_cpp.CppAndCMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.cs.CsMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.java.JavaMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.other.CommentFilteringOnlyRefectoringDetector;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Provides the corresponding refactoring detector strategy for a language.
 */
public class RefactoringDetectorStrategyFactory {

	/**
	 * Each call builds a fresh strategy instance, so a caller that wants reuse has to keep the
	 * result itself.
	 */
	public static IRefactoringDetectorStrategy<? extends MatchRegion> createRefactoringDetectorStrategy(
			ELanguage language, RenameDetector renameDetector) {
		// The raw type lets strategies with different region types share one variable before being
		// returned under the wildcard type.
		IRefactoringDetectorStrategy strategy;
		switch (language) {
			case ABAP:
				strategy = new AbapMethodRefactoringDetectorStrategy(renameDetector);
				break;
			case CS:
				strategy = new CsMethodRefactoringDetectorStrategy(renameDetector);
				break;
			case JAVA:
				strategy = new JavaMethodRefactoringDetectorStrategy(renameDetector);
				break;
			case CPP:
				strategy = new CppAndCMethodRefactoringDetectorStrategy(ELanguage.CPP, renameDetector);
				break;
			case CPP_MS_CLI:
				strategy = new CppAndCMethodRefactoringDetectorStrategy(ELanguage.CPP_MS_CLI, renameDetector);
				break;
			case C:
				strategy = new CppAndCMethodRefactoringDetectorStrategy(ELanguage.C, renameDetector);
				break;
			// Any language without its own case lands here, and renameDetector goes unused.
			default:
				strategy = new CommentFilteringOnlyRefectoringDetector();
				break;
		}

		return strategy;
	}

}
