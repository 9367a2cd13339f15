/*
 * Adapts the shared C-like method refactoring detection to Java. The constructor passes the Java
 * language to the base class and then adds a diamond-replacement detector. The override supplies
 * FINAL as the only ignored token type.
 */
package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Method refactoring detector strategy for Java source code.
 */
public class JavaMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/**
	 * Constructor.
	 */
	public JavaMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		super(ELanguage.JAVA, renameDetector, logger);
		// This runs after the base constructor, so it adds to the detectors list the base class
		// has already set up.
		detectors.add(new ReplaceWithDiamondDetector());
	}

	@Override
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		// Each call builds a new set, so a caller may change it without affecting later calls.
		return EnumSet.of(ETokenType.FINAL);
	}

}
