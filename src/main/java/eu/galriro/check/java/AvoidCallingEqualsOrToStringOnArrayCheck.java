package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * <p>
 * Check for equals() or toString() on an array.
 * </p>
 * 
 */
@Check(description = AvoidCallingEqualsOrToStringOnArrayCheck.DESCRIPTION, languages = {
		ELanguage.JAVA }, name = "Calling equals()/toString() on array", groupName = "Correctness", defaultEnablement = EFindingEnablement.YELLOW, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class AvoidCallingEqualsOrToStringOnArrayCheck extends EntityCheckBase {

	/** Check description. */
	protected static final String DESCRIPTION = "Calling `equals()` on an array does not check the contents of the array for equality, "
			+ "but its memory addresses. In the same way calling `toString()` on an array will not return the String representation "
			+ "of the content of the array, but the memory address. "
			+ "Therefore this is likely a bug. ";

	/** Invalid method calls on an array. */
	private static final Set<String> INVALID_METHOD_CALLS_ON_ARRAY = CollectionUtils.asUnmodifiableHashSet("equals",
			"toString");

	/** Valid method calls on an array. */
	private static final Set<String> VALID_METHOD_CALLS_ON_ARRAY = CollectionUtils.asUnmodifiableHashSet("length",
			"getClass", "hashCode", "iterator");

	/** Static method names of class 'Arrays' with return type array */
	private static final Set<String> METHODS_WITH_RETURNTYPE_ARRAY = CollectionUtils.asUnmodifiableHashSet("copyOf",
			"copyOfRange", "getStackTrace", "values");

	/** Type names. */
	private static final Set<String> TYPE_NAMES = CollectionUtils.asUnmodifiableHashSet("Throwable", "Exception",
			"Error");

	/** Static class reference of class 'Arrays' */
	private static final String CLASS_REFERENCE = "Arrays";

	/**
	 * Equality and relational operators: {@link ETokenType#EQEQ ==}, {@link ETokenType#NOTEQ !=},
	 * {@link ETokenType#GT >}, {@link ETokenType#LT <}, {@link ETokenType#GTEQ >=}, {@link ETokenType#LTEQ <=}
	 */
	private static final Set<ETokenType> EQUALITY_AND_RELATIONAL_OPERATORS = CollectionUtils.asUnmodifiableHashSet(
			ETokenType.EQEQ, ETokenType.NOTEQ, ETokenType.GT, ETokenType.LT, ETokenType.GTEQ, ETokenType.LTEQ);

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// The lookup is scoped to this statement, so names resolve to the declarations visible at
		// this point.
		ScopedTypeLookup typeLookup = context.getTypeResolution(ECodeViewOption.FILTERED).getTypeLookup(entity);
		List<IToken> tokens = entity.ownStartTokens();

		checkForDirectCallOnVariableNameOrMember(typeLookup, tokens);
		checkForDirectCallOnMethod(tokens);

		if (isImplicitCallOfToString(tokens)) {
			processImplicitCallOfToString(typeLookup, tokens);
		}

	}

	/**
	 * Tries to find a pattern such as 'variableName . invalidMethod ('
	 */
	private void checkForDirectCallOnVariableNameOrMember(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN });

		for (int index : indices) {
			IToken variableNameOrMember = tokens.get(index);
			// The four-token match starting at index guarantees that index + 2 is the identifier
			// after the dot.
			IToken methodInvocationToken = tokens.get(index + 2);

			if (INVALID_METHOD_CALLS_ON_ARRAY.contains(methodInvocationToken.getText())) {
				processVariableNameOrMemberForDirectCall(typeLookup, variableNameOrMember, methodInvocationToken);
			}
		}
	}

	private void processVariableNameOrMemberForDirectCall(ScopedTypeLookup typeLookup, IToken variableNameOrMember,
			IToken methodInvocationToken) throws CheckException {
		TypedVariable typedVariable = typeLookup.getTypeInfo(variableNameOrMember.getText());

		// Only names whose declared type ends in "[]" are reported, e.g. "int[]" but not
		// "List<Integer>"; unresolved names are skipped.
		if ((typedVariable != null) && (typedVariable.getTypeName().endsWith("[]"))) {
			createFinding(
					"Direct call of `" + methodInvocationToken.getText() + "()` on array is likely a bug.",
					methodInvocationToken);
		}
	}

	/**
	 * Tries to find a pattern such as 'methodReturnsArray ( ) . invalidMethod ('
	 */
	private void checkForDirectCallOnMethod(List<IToken> tokens) throws CheckException {
		// Starting at 1 guarantees a token before the dot, which is read below as the qualifier.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 1,
				new ETokenType[] { ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN });

		for (int index : indices) {
			IToken methodInvocationToken = tokens.get(index + 1);

			// A call already wrapped by a preceding call, e.g. "toString ( Arrays . copyOf (", is
			// left alone.
			if (METHODS_WITH_RETURNTYPE_ARRAY.contains(methodInvocationToken.getText())
					&& !isSurroundedWithToStringOrModified(tokens, index - 1)) {

				IToken classReferenceOrTypeName = tokens.get(index - 1);
				// The search starts at the method name itself, which is not a dot, so it finds the
				// next call after the current one.
				int indexOfSucceedingMethodCall = TokenStreamUtils.firstTokenOfTypeSequence(tokens, index + 1,
						new ETokenType[] { ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN });
				IToken succeedingMethodInvocationToken = tokens.get(indexOfSucceedingMethodCall + 1);

				if (INVALID_METHOD_CALLS_ON_ARRAY.contains(succeedingMethodInvocationToken.getText())) {
					processMethodCallForDirectCall(methodInvocationToken, succeedingMethodInvocationToken,
							classReferenceOrTypeName);
				}
			}
		}
	}

	private void processMethodCallForDirectCall(IToken methodInvocationToken,
			IToken succeedingMethodInvocationToken, IToken classReferenceOrTypeName) throws CheckException {
		// The qualifier is judged by its token text only, without type resolution.
		if (isOfTypeThrowableOrSubclass(classReferenceOrTypeName.getText())
				|| isStaticArraysCall(classReferenceOrTypeName.getText())
				|| isEnum(classReferenceOrTypeName.getText())) {
			createFinding(
					"Direct call of `" + succeedingMethodInvocationToken.getText()
							+ "()` on array returned by call to '"
							+ classReferenceOrTypeName.getText() + "." + methodInvocationToken.getText()
							+ "()' is likely a bug.",
					succeedingMethodInvocationToken);
		}
	}

	/**
	 * Returns true if the type of the identifier ends with 'Throwable', 'Exception' or 'Error'.
	 */
	private static boolean isOfTypeThrowableOrSubclass(String typeName) {
		for (String keyword : TYPE_NAMES) {
			// Suffix match: "IOException" and "AssertionError" qualify, as does any other name
			// ending in one of these words.
			if (typeName.endsWith(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the given variable is the string {@value #CLASS_REFERENCE}.
	 */
	private static boolean isStaticArraysCall(String typeName) {
		return typeName.equals(CLASS_REFERENCE);
	}

	/**
	 * Returns true if it is an Enum.
	 */
	private static boolean isEnum(String typeName) {
		// True when the second character is uppercase, e.g. "EState" or "MY_ENUM"; names of one
		// character return false.
		return typeName.length() > 1 && Character.isUpperCase(typeName.charAt(1));
	}

	/**
	 * Checks assignments, return statements or method parameters for implicit calls of toString() on arrays.
	 */
	private void processImplicitCallOfToString(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		// An assignment takes precedence over a return; only the tokens between the '=' and the
		// ';' are examined.
		if (TokenStreamUtils.contains(tokens, ETokenType.EQ)) {
			List<IToken> tokensAfterEq = TokenStreamUtils.tokensBetween(tokens, ETokenType.EQ,
					ETokenType.SEMICOLON);
			checksForUseOfMethod(typeLookup, tokensAfterEq);
		} else if (TokenStreamUtils.contains(tokens, ETokenType.RETURN)) {
			List<IToken> tokensAfterReturn = TokenStreamUtils.tokensBetween(tokens, ETokenType.RETURN,
					ETokenType.SEMICOLON);
			checksForUseOfMethod(typeLookup, tokensAfterReturn);
		} else {
			// Otherwise every top-level parenthesized group of the statement is treated as a
			// method's argument list.
			int start = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
			while (start != -1) {
				int end = TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, ETokenType.LPAREN,
						ETokenType.RPAREN);
				// Unbalanced parentheses stop the scan for the rest of the statement.
				if (end == -1) {
					return;
				}
				List<IToken> methodParameterTokens = tokens.subList(start + 1, end);
				// Empty argument lists such as "()" have nothing to check.
				if (!methodParameterTokens.isEmpty()) {
					checkParametersOfMethod(typeLookup, methodParameterTokens);
				}
				// Scanning resumes after the matching ')', so groups nested inside it are not
				// visited again by this loop.
				start = TokenStreamUtils.firstTokenOfType(tokens, end + 1, ETokenType.LPAREN);
			}
		}
	}

	/**
	 * Tries to find a pattern such as 'methodInvocationToken ( ) '
	 */
	private void checksForUseOfMethod(ScopedTypeLookup typeLookup, List<IToken> tokensAfterEqualsOrReturn)
			throws CheckException {
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokensAfterEqualsOrReturn, 0,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN });

		boolean isNoMethodCall = false;
		int lastIndex = 0;
		for (int i = 0; i < indices.size(); i++) {
			int matchingClosingToken = TokenStreamUtils.findMatchingClosingToken(tokensAfterEqualsOrReturn,
					indices.get(i) + 2, ETokenType.LPAREN, ETokenType.RPAREN);

			// A string literal plus '+' before this call, or '+' plus a literal after it (only
			// tested for calls that are neither first nor last), marks the call result as
			// concatenated. The whole expression is then checked as a concatenation, and no
			// further arguments are examined.
			if (TokenStreamUtils.containsSequence(tokensAfterEqualsOrReturn, lastIndex, indices.get(i),
					new ETokenType[] { ETokenType.STRING_LITERAL, ETokenType.PLUS }) || // before the method call
					(i < indices.size() - 1 && i != 0
							&& TokenStreamUtils.containsSequence(tokensAfterEqualsOrReturn, matchingClosingToken,
									indices.get(i + 1),
									new ETokenType[] { ETokenType.PLUS, ETokenType.STRING_LITERAL }))) { // after
				// the
				// method
				// call
				isNoMethodCall = true;
				break;
			}

			List<IToken> methodParameterTokens = tokensAfterEqualsOrReturn.subList(indices.get(i) + 2,
					matchingClosingToken);
			checkParametersOfMethod(typeLookup, methodParameterTokens);
			// Moving lastIndex past this call limits the next look-back to the gap between the two
			// calls.
			lastIndex = matchingClosingToken;
		}
		// With no calls at all, the expression itself is scanned for arrays.
		if (isNoMethodCall || indices.isEmpty()) {
			processVariableNameOrMemberForImplicitCall(typeLookup, tokensAfterEqualsOrReturn);
			processMethodCallForImplicitCall(typeLookup, tokensAfterEqualsOrReturn);
		}
	}

	/**
	 * Searches for variables and method calls with arrays within the parameters of a method
	 */
	private void checkParametersOfMethod(ScopedTypeLookup typeLookup, List<IToken> tokens) throws CheckException {
		// Each comma-separated argument is checked on its own, and only if it contains both a
		// string literal and '+'.
		List<List<IToken>> splittedTokensWithinMethod = TokenStreamUtils.split(tokens, ETokenType.COMMA);
		for (List<IToken> currentList : splittedTokensWithinMethod) {
			if (isImplicitCallOfToString(currentList)) {
				processVariableNameOrMemberForImplicitCall(typeLookup, currentList);
				processMethodCallForImplicitCall(typeLookup, currentList);
			}
		}
	}

	/**
	 * Tries to find a pattern such as 'variableNameOrMember'
	 */
	private void processVariableNameOrMemberForImplicitCall(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		for (int i = 0; i < tokens.size(); i++) {
			TypedVariable typedVariable = typeLookup.getTypeInfo(tokens.get(i).getText());
			// An array-typed name is reported unless a wrapping call precedes it or a harmless use
			// follows it. At index 0 the wrapping test is ignored, and at the last index the
			// harmless-use test is ignored.
			if ((typedVariable != null) && (typedVariable.getTypeName().endsWith("[]"))
					&& (!isSurroundedWithToStringOrModified(tokens, i) || (i == 0))
					&& (!isSingleElement(tokens, i) || (i == tokens.size() - 1))) {
				createFinding(
						"Implicit call to `toString()` on array `" + typedVariable.getVariableName()
								+ "` is likely a bug.",
						tokens.get(i));
			}
		}
	}

	/**
	 * Returns true if the element at the given index is followed by a valid array method, toString(), an equality
	 * or relational operator, or an index access.
	 */
	private static boolean isSingleElement(List<IToken> tokens, int i) {
		// If a '(' sits at i + 3, as in "x . m (", the tests below are made relative to its
		// matching ')'.
		if (i + 4 < tokens.size() - 1 && i + 4 > 0 && tokens.get(i + 4 - 1).getType() == ETokenType.LPAREN) {
			int matchingClosingToken = TokenStreamUtils.findMatchingClosingToken(tokens, i + 4,
					ETokenType.LPAREN, ETokenType.RPAREN);
			i = matchingClosingToken;
		}
		// Examples of harmless uses: "arr . length", "arr . toString" and "arr == null".
		if (i < tokens.size() - 2 && (
			VALID_METHOD_CALLS_ON_ARRAY.contains(tokens.get(i + 2).getText())
				|| tokens.get(i + 2).getText().equals("toString")
				|| EQUALITY_AND_RELATIONAL_OPERATORS.contains(tokens.get(i + 1).getType()))) {
			return true;
		} else if (i < tokens.size() - 1 && tokens.get(i + 1).getType() == ETokenType.LBRACK) {
			return true;
		}
		return false;
	}

	/**
	 * Returns if the Variables, ArrayList, getStackTrace or values are inside toString() or have a modified method
	 * before the element.
	 */
	private static boolean isSurroundedWithToStringOrModified(List<IToken> tokens, int i) {
		// Two tokens back, an "identifier (" pair or an array-returning method name (as in "foo (
		// arr" or "copyOf ( arr") means the element is wrapped.
		if ((i > 1) && (TokenStreamUtils.containsSequence(tokens, i - 2, i,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN })
				|| METHODS_WITH_RETURNTYPE_ARRAY.contains(tokens.get(i - 2).getText()))) {
			return true;
		} else if ((i > 3 && tokens.get(i - 2).getText().equals("this")) && (TokenStreamUtils.containsSequence(
				tokens, i - 4, i - 2, new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN })
				|| METHODS_WITH_RETURNTYPE_ARRAY.contains(tokens.get(i - 4).getText()))) {
			return true;
		}
		return false;
	}

	/**
	 * Tries to find a pattern such as 'variableNameOrMethodReturningArray ( ) '
	 */
	private void processMethodCallForImplicitCall(ScopedTypeLookup typeLookup, List<IToken> tokens)
			throws CheckException {
		// Stopping two tokens before the end keeps i + 2 in range.
		for (int i = 0; i < tokens.size() - 2; i++) {
			IToken variableNameOrMember = tokens.get(i);
			IToken methodInvocationToken = tokens.get(i + 2);
			TypedVariable typedVariable = typeLookup.getTypeInfo(variableNameOrMember.getText());
			String typeName;

			if (typedVariable != null) {
				typeName = typedVariable.getTypeName();
			} else {
				// Unresolved names fall back to their own text, so a class name such as "Arrays"
				// is compared as written.
				typeName = variableNameOrMember.getText();
			}

			// "q . m" is reported when q is a known variable, "Arrays", a throwable type or an enum, m is an
			// array-returning method name, and m does not itself name a variable.
			if ((((isOfTypeThrowableOrSubclass(typeName) || isStaticArraysCall(typeName) || isEnum(typeName))
					|| typedVariable != null || typeName.equals(CLASS_REFERENCE))
							&& METHODS_WITH_RETURNTYPE_ARRAY.contains(methodInvocationToken.getText())
							&& isMethod(typeLookup, methodInvocationToken))
					&& (!isSurroundedWithToStringOrModified(tokens, i) || i == 0)
					&& (!isSingleElement(tokens, i) || i == tokens.size() - 1)) {
				createFinding(
						"Implicit call to `toString()` on array returned by call to '"
								+ variableNameOrMember.getText() + "." + methodInvocationToken.getText()
								+ "()' is likely a bug.",
						methodInvocationToken);
			}
		}
	}

	/**
	 * Returns true if the given token does not name a known variable.
	 */
	private static boolean isMethod(ScopedTypeLookup typeLookup, IToken methodInvocationTokenText) {
		return typeLookup.getTypeInfo(methodInvocationTokenText.getText()) == null;
	}

	/**
	 * Returns a boolean, if a variable is combined with a string e.g. ("xxx" + variable), return true otherwise false.
	 */
	private static boolean isImplicitCallOfToString(List<IToken> tokens) {
		// Both token types must be present somewhere in the list, not necessarily next to each
		// other.
		return (TokenStreamUtils.containsAll(tokens, new ETokenType[] { ETokenType.STRING_LITERAL, ETokenType.PLUS }));
	}

}
