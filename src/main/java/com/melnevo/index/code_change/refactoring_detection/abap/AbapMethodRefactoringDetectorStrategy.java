package com.melnevo.index.code_change.refactoring_detection.abap;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.MethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.algo.Diff;

/**
 * Refactoring detection strategy for the ABAP programming language.
 */
public class AbapMethodRefactoringDetectorStrategy extends MethodRefactoringDetectorStrategyBase {

	/**
	 * Group 2 is the body of a single-quoted literal and group 3 the body of a backquoted one.
	 * Replacing with "$2$3" strips the quotes, so 'my_function' and `my_function` compare equal to
	 * each other.
	 */
	private static final String REGEX_ENCLOSING_QUOTE = "('([^']*)'|`([^`]*)`)";

	/*
	 * A pattern to match the general form of a method call with a single parameter, e.g. `->m1( p = x ).`.
	 * The capturing group is the parameter declaration, e.g. `p =`. Both arrow and `=>` tokens are matched,
	 * so instance and static method calls are covered.
	 */
	private static final TokenTypePattern SINGLE_PARAMETER_METHOD_CALL_PATTERN = new TokenTypePattern("(?:<ARROW>|<EQGT>)<IDENTIFIER><LPAREN>(<IDENTIFIER><EQ>).<RPAREN>");

	public AbapMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		super(ELanguage.ABAP, renameDetector, logger);
	}

	@Override
	protected EnumSet<ETokenType> getRenameableTokenTypes() {
		// Character and string literals count as renameable because ABAP names called functions by
		// literal, as in CALL FUNCTION 'name'.
		return EnumSet.of(ETokenType.IDENTIFIER, ETokenType.CHARACTER_LITERAL, ETokenType.STRING_LITERAL);
	}

	/**
	 * Each sequence is anchored so that the current token is the called name. An offset of -1 puts
	 * the name right after the keyword or arrow, and -2 allows a quoted name inside parentheses.
	 * Both the old and the new token lists must match the same sequence.
	 */
	@Override
	protected boolean isMethodInvocation(ParallelTokenListIterator tokenListIterator) {
		// Unlike other programming languages, ABAP has multiple ways of invoking methods
		// Examples:
		// obj->my_method
		// PERFORM my_form
		// CALL FUNCTION 'my_function'
		return tokenListIterator.bothMatchTypeSequence(-1, ETokenType.EQGT, ETokenType.IDENTIFIER) ||
				tokenListIterator.bothMatchTypeSequence(-2, ETokenType.EQGT, ETokenType.LPAREN, ETokenType
						.CHARACTER_LITERAL) || tokenListIterator.bothMatchTypeSequence(-2, ETokenType.EQGT,
				ETokenType.LPAREN, ETokenType.STRING_LITERAL) || tokenListIterator.bothMatchTypeSequence(-1,
				ETokenType.ARROW, ETokenType.IDENTIFIER) || tokenListIterator.bothMatchTypeSequence(-2,
				ETokenType.ARROW, ETokenType.LPAREN, ETokenType.CHARACTER_LITERAL) ||
				tokenListIterator.bothMatchTypeSequence(-2, ETokenType.ARROW, ETokenType.LPAREN, ETokenType
						.STRING_LITERAL) || tokenListIterator.bothMatchTypeSequence(-1, ETokenType.SUBMIT,
				ETokenType.IDENTIFIER) || tokenListIterator.bothMatchTypeSequence(-1, ETokenType.MODULE,
				ETokenType.IDENTIFIER) || tokenListIterator.bothMatchTypeSequence(-3, ETokenType.ARROW,
				ETokenType.IDENTIFIER, ETokenType.TILDE,
				ETokenType.IDENTIFIER) || tokenListIterator.bothMatchTypeSequence(-1, ETokenType.PERFORM,
				ETokenType.IDENTIFIER) || tokenListIterator.bothMatchTypeSequence(-2, ETokenType.CALL,
				ETokenType.FUNCTION, ETokenType.STRING_LITERAL) || tokenListIterator.bothMatchTypeSequence(-2,
				ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL);
	}

	@Override
	protected ELocalRefactoringDetectionResult detectMethodRename(
			ParallelTokenListIterator tokenListIterator) {
		// Quote stripping and method-rename matching only make sense on a called name, so any
		// other token is left to other detectors.
		if(!isMethodInvocation(tokenListIterator)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		// Names are lowercased because ABAP identifiers are case-insensitive. For example,
		// 'MY_FUNC' becomes my_func, and so does `my_func`.
		String oldMethodName = tokenListIterator.getOldTokenText().toLowerCase()
				.replaceAll(REGEX_ENCLOSING_QUOTE, "$2$3");
		String newMethodName = tokenListIterator.getNewTokenText().toLowerCase()
				.replaceAll(REGEX_ENCLOSING_QUOTE, "$2$3");
		return detectMethodRename(oldMethodName, newMethodName);
	}

	@Override
	protected ELocalRefactoringDetectionResult detectVariableRename(
			ParallelTokenListIterator tokenListIterator) {
		// For field symbols such as <fs>, the angle brackets are made part of the compared name,
		// so <fs> renamed to <gs> is judged as a whole.
		if (tokenListIterator.bothMatchTypeSequence(-1, ETokenType.LT, ETokenType.IDENTIFIER,
				ETokenType.GT)) {
			return detectVariableRename(tokenListIterator, "<" + tokenListIterator.getOldTokenText() + ">",
					"<" + tokenListIterator.getNewTokenText() + ">");
		}
		return super.detectVariableRename(tokenListIterator);
	}

	@Override
	protected boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta) {
		// ABAP never treats a change in child entities as refactoring-only.
		return false;
	}

	@Override
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		// These parameter-kind keywords are ignored, so adding or dropping something like
		// EXPORTING does not count as a change.
		return EnumSet.of(ETokenType.CHANGING, ETokenType.IMPORTING, ETokenType.EXPORTING, ETokenType.RECEIVING);
	}

	@Override
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {
		// Both sides are normalized, so `m( p = x )` and `m( x )` compare equal.
		List<IToken> normalizedOldTokens = normalizeSingleParameterMethodCalls(oldTokens);
		List<IToken> normalizedNewTokens = normalizeSingleParameterMethodCalls(newTokens);
		return super.areStatementsEqual(oldEntity, normalizedOldTokens, newEntity, normalizedNewTokens);
	}

	/**
	 * Removes the parameter declaration in the first single parameter method call if present.
	 * Example: For `obj->my_method( p = 42 ).`, we want to get rid of `p =` and compare the rest:
	 * `obj->my_method( 42 ).`.
	 */
	private static List<IToken> normalizeSingleParameterMethodCalls(List<IToken> oldTokens) {
		EnumPatternMatcher matcher = SINGLE_PARAMETER_METHOD_CALL_PATTERN.matcher(oldTokens);
		// Only the first match is removed. A statement with several single-parameter calls keeps
		// the later `p =` parts.
		if(!matcher.find()) {
			return oldTokens;
		}
		// Since we remove a part of the tokens, we create a copy.
		List<IToken> result = new ArrayList<>(oldTokens);
		result.subList(matcher.start(1), matcher.end(1)).clear();
		return result;
	}

}
