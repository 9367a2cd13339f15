package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.TypeAwareTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Detects the replacement of the declared type of an initialized variable by {@code auto} (type deduction) or vice
 * versa, e.g. {@code int x = 42;} and {@code auto x = 42;}.
 */
public class TypeDeductionDetector implements ILocalRefactoringDetector {

	/** The tokens that start the initializer after the variable name. */
	private static final EnumSet<ETokenType> INITIALIZER_START = EnumSet.of(ETokenType.EQ, ETokenType.LBRACE,
			ETokenType.LPAREN);

	/** The tokens that end a statement or block and thus cannot be part of a replaced type. */
	private static final EnumSet<ETokenType> STATEMENT_END = EnumSet.of(ETokenType.SEMICOLON, ETokenType.LBRACE,
			ETokenType.RBRACE);

	/** The maximal number of tokens of a replaced type (e.g. {@code std :: vector < int >}). */
	private static final int MAX_TYPE_LENGTH = 32;

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		TypeAwareTokenListIterator oldIterator = parallelTokenListIterator.getOldTokenListIterator();
		TypeAwareTokenListIterator newIterator = parallelTokenListIterator.getNewTokenListIterator();
		boolean oldIsAuto = isAutoDeclaration(oldIterator);
		boolean newIsAuto = isAutoDeclaration(newIterator);
		if (oldIsAuto == newIsAuto) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		TypeAwareTokenListIterator autoIterator = oldIterator;
		TypeAwareTokenListIterator typedIterator = newIterator;
		if (newIsAuto) {
			autoIterator = newIterator;
			typedIterator = oldIterator;
		}
		String variableName = autoIterator.getToken(autoIterator.getTokenPos() + 1).getText();
		for (int offset = 1; offset <= MAX_TYPE_LENGTH; offset++) {
			if (typedIterator.isOfAnyType(offset - 1, STATEMENT_END)) {
				break;
			}
			if (typedIterator.isOfType(offset, ETokenType.IDENTIFIER) && typedIterator.isOfAnyType(offset + 1,
					INITIALIZER_START) && typedIterator.getToken(typedIterator.getTokenPos() + offset).getText()
							.equals(variableName)) {
				// leave both iterators before the variable name, so that the next step compares the names
				typedIterator.incTokenPos(offset - 1);
				return ELocalRefactoringDetectionResult.REFACTORING;
			}
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/** Returns whether the iterator is at {@code auto}, followed by a variable name and an initializer. */
	private static boolean isAutoDeclaration(TypeAwareTokenListIterator iterator) {
		return iterator.isOfType(0, ETokenType.AUTO, ETokenType.IDENTIFIER)
				&& iterator.isOfAnyType(2, INITIALIZER_START);
	}
}
