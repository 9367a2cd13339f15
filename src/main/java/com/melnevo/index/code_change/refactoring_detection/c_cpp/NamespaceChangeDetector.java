/*
 * Treats a method call that switches between namespace-qualified and short form as a refactoring.
 * For a call pattern on both sides, it builds a key per side from the name parts and argument
 * count. It then looks the old/new pair up in a shared mapping, where a missing pair is a real
 * change.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.TypeAwareTokenListIterator;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Detects when using a namespace or removing one. Used mainly in C++.
 */
public class NamespaceChangeDetector implements ILocalRefactoringDetector {

	/** Pattern for a whole method call */
	private static final TokenTypePattern METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<IDENTIFIER>(<SCOPE><IDENTIFIER>)*)<LPAREN>");

	/** Mapping from fully qualified name to unqualified name, each suffixed with amount of parameters*/
	private PairList<String,String> methodIdMappings;

	/**
	 * Kept by reference, not copied, so lookups see the caller's list as it is at that time.
	 */
	public NamespaceChangeDetector(PairList<String,String> methodIdMapping) {
		this.methodIdMappings = methodIdMapping;
	}

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// This detects namespace change for short name only
		boolean matchesAtPreviousPosition = parallelTokenListIterator.bothMatchTypePattern(-1, METHOD_CALL_PATTERN);
		// A match at -1 means the iterators sit one token past the start of the call, so the key
		// must begin with the previous token.
		if (parallelTokenListIterator.bothMatchTypePattern(0, METHOD_CALL_PATTERN) || matchesAtPreviousPosition) {
			String oldMethodCall = getMethodCall(parallelTokenListIterator.getOldTokenListIterator(), matchesAtPreviousPosition);
			String newMethodCall = getMethodCall(parallelTokenListIterator.getNewTokenListIterator(), matchesAtPreviousPosition);
			boolean found = false;
			// Order matters: the old key must be the first and the new key the second element of
			// one pair.
			for(Pair<String,String> methodMapping: methodIdMappings) {
				if(methodMapping.getFirst().equals(oldMethodCall) && methodMapping.getSecond().equals(newMethodCall)) {
					found = true;
					break;
				}
			}
			if(!found) {
				return ELocalRefactoringDetectionResult.REAL_CHANGE;
			}
			// getMethodCall left each side on its opening parenthesis, so equal tokens are walked
			// until a shared one is reached; a mismatch or running out of tokens gives
			// NO_DECISION.
			while (parallelTokenListIterator.hasMoreTokens() && parallelTokenListIterator.tokenNameAndTypesEqual()) {
				if (parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.LPAREN)) {
					return ELocalRefactoringDetectionResult.REFACTORING;
				}
				parallelTokenListIterator.next();
			}
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/**
	 * Builds e.g. std#max#2 for std::max(a, b): the start token, then # and each further
	 * identifier before the parenthesis, then # and the argument count; scope tokens are dropped
	 * and the iterator is left on the parenthesis.
	 */
	private static String getMethodCall(TypeAwareTokenListIterator tokenListIterator, boolean includePreviousToken) {
		StringBuilder builder = new StringBuilder();
		if(includePreviousToken) {
			builder.append(tokenListIterator.getToken(tokenListIterator.getTokenPos()-1).getText());
		} else {
			builder.append(tokenListIterator.getCurrentToken().getText());
		}
		IToken token = tokenListIterator.getCurrentToken();
		while (token.getType() != ETokenType.LPAREN && tokenListIterator.hasCurrentToken()) {
			tokenListIterator.incTokenPos(1);
			token = tokenListIterator.getCurrentToken();
			if(token.getType() == ETokenType.IDENTIFIER) {
				builder.append('#');
				builder.append(token.getText());
			}
		}
		builder.append('#');
		builder.append(getParameterCount(tokenListIterator));
		return builder.toString();
	}

	private static int getParameterCount(TypeAwareTokenListIterator tokenListIterator) {
		// Empty parentheses count as zero; otherwise commas up to the first closing parenthesis
		// are counted from one, and the position is restored to the opening parenthesis.
		if(tokenListIterator.getToken(tokenListIterator.getTokenPos()+1).getType() == ETokenType.RPAREN) {
			return 0;
		}
		int parameterStart = tokenListIterator.getTokenPos();
		int parameters = 1;
		while(tokenListIterator.hasCurrentToken()) {
			IToken token = tokenListIterator.getCurrentToken();
			if(token.getType() == ETokenType.RPAREN) {
				break;
			}
			if(token.getType() == ETokenType.COMMA) {
				++parameters;
			}
			tokenListIterator.incTokenPos(1);
		}
		tokenListIterator.setTokenPos(parameterStart);
		return parameters;
	}

}
