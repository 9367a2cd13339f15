package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.c_cpp.CppMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.cs.CSMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.java.JavaMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.other.CommentFilteringOnlyRefectoringDetector;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * A factory for creating a matching {@link IRefactoringDetectorStrategy} for a {@link ELanguage}.
 */
public class RefactoringDetectorStrategyFactory {

    /**
     * Gets the matching {@link IRefactoringDetectorStrategy} for the given language. If no fitting
     * {@link IRefactoringDetectorStrategy} for the given language is provided,
     * {@link CommentFilteringOnlyRefectoringDetector} is returned.
     */
    public static IRefactoringDetectorStrategy<? extends MatchRegion> createRefactoringDetectorStrategy(
            ELanguage language,
            RenameDetector renameDetector,
            ISolmeRioLogger logger) {
        // A null language fails with a NullPointerException here, since switching on an enum
        // dereferences it. Every call returns a fresh instance, so per-instance state such as the
        // C++ alias caches is never shared between callers.
        switch (language) {
            case ABAP:
                return new AbapMethodRefactoringDetectorStrategy(renameDetector, logger);
            case CS:
                return new CSMethodRefactoringDetectorStrategy(renameDetector, logger);
            case JAVA:
                return new JavaMethodRefactoringDetectorStrategy(renameDetector, logger);
            case CPP:
                return new CppMethodRefactoringDetectorStrategy(renameDetector, logger);
            // Languages without a dedicated strategy get comment filtering only, and the rename
            // detector and logger are not used for them.
            default:
                return new CommentFilteringOnlyRefectoringDetector();
        }
    }

}
