/*
 * Sets up the shared C-like method refactoring detection for C#. It hands the C# language value,
 * the rename detector and the logger to the base class, and adds no detectors or ignored token
 * types of its own.
 */
package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Method refactoring detector strategy for C# source code. */
public class CSMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** Constructor. */
	public CSMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		super(ELanguage.CS, renameDetector, logger);
	}
}
