package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Base class for checks regarding unused private methods.
 */
public abstract class CLikeAvoidUnusedPrivateMethodsCheckBase extends CheckImplementationBase {

	public static final String DESCRIPTION = "This rule is reported when a private method exists but is never called by any code path.";

	/**
	 * C-like Language-dependent functions for handling parameters and arguments of
	 * methods and attributes.
	 */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/**
	 * Creates a new {@link CLikeAvoidUnusedPrivateMethodsCheckBase}.
	 * 
	 * @param languageFeatureParser
	 *            Object containing language-dependent functions for handling
	 *            parameters and arguments of methods and attributes.
	 */
	public CLikeAvoidUnusedPrivateMethodsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		// The parser must not be null; it is used later to split parameters and detect varargs.
		CCSMAssert.isNotNull(languageFeatureParser);
		this.languageFeatureParser = languageFeatureParser;
	}

	@Override
	public void execute() throws CheckException {
		// Uses come from the unfiltered preprocessed view, while declarations come from the
		// filtered view.
		SetMap<String, Integer> methodCalls = retrieveMethodUses();
		List<ShallowEntity> methods = select(context.getRootEntity(ECodeViewOption.FILTERED),
				getXPathMethodSelectionString());
		for (ShallowEntity method : CollectionUtils.filter(methods, this::isMethodIncluded)) {
			String methodName = method.getName();
			// Calls are matched by name only, so a call to a same-named method elsewhere also
			// counts. Null means the name never occurs as a use.
			Set<Integer> callArities = methodCalls.getCollection(methodName);
			if (callArities != null && isCalled(method, callArities)) {
				continue;
			}

			createFindingOnFirstLine("Private method `" + methodName + "` is unused", method);
		}

	}

	/**
	 * Returns a {@link String} representing a XPath selection String.
	 */
	private String getXPathMethodSelectionString() {
		// Yields e.g. `//TYPE[pred]/METHOD[not(subtype('constructor')) and modifiers('private')]`;
		// without a predicate there is no `[pred]` part.
		StringBuilder selectionString = new StringBuilder("//TYPE");
		getTypeSelectorPredicate().ifPresent(predicate -> selectionString.append("[").append(predicate).append("]"));

		selectionString.append("/METHOD[not(subtype('").append("constructor")
				.append("')) and modifiers('private')]");

		return selectionString.toString();
	}

	/**
	 * Returns an {@link Optional} of {@link String} representing a predicate for a
	 * XPath select expression to only select certain types. The contained
	 * {@link String} has to have the following form: {@code NAME_OF_PARAMETER(ARGS)}
	 * . If the predicate is an {@linkplain Optional#empty() empty} an unrestricted
	 * XPath select for the TYPE-entity is assumed.
	 */
	protected Optional<String> getTypeSelectorPredicate() {
		return Optional.empty();
	}

	/**
	 * Computes all method calls in the source code. Uses
	 * {@link #retrieveAdditionalTokensForMethodUseAnalysis()},
	 * {@link #retrieveMethodCalls(List, SetMap)} and
	 * {@link #retrieveMethodReferences(List, SetMap)}.
	 */
	private SetMap<String, Integer> retrieveMethodUses() throws CheckException {
		SetMap<String, Integer> calledMethods = new SetMap<>();
		for (List<IToken> tokens : retrieveTokensForMethodUseAnalysis()) {
			retrieveMethodUses(tokens, calledMethods);
		}
		return calledMethods;
	}

	/**
	 * Returns the token lists of all statements and attributes, plus any
	 * additional token lists, that should be analyzed.
	 */
	private List<List<IToken>> retrieveTokensForMethodUseAnalysis() throws CheckException {
		List<List<IToken>> tokens = CollectionUtils.map(selectUnfilteredPreProcessed("//STATEMENT | //ATTRIBUTE"),
				ShallowEntity::includedTokens);
		tokens.addAll(retrieveAdditionalTokensForMethodUseAnalysis());
		return tokens;
	}

	/**
	 * Hook-method for additionalTokens to be included into the analysis
	 */
	protected List<List<IToken>> retrieveAdditionalTokensForMethodUseAnalysis() throws CheckException {
		return CollectionUtils.emptyList();
	}

	/**
	 * Adds all method uses found in the given tokens to the given map of method
	 * uses. Uses {@link #retrieveMethodCalls(List, SetMap)} and
	 * {@link #retrieveMethodReferences(List, SetMap)}.
	 */
	private void retrieveMethodUses(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		retrieveMethodCalls(tokens, calledMethods);
		retrieveMethodReferences(tokens, calledMethods);
	}

	/**
	 * Retrieves method calls from the given token stream. Searches for a sequence
	 * [IDENTIFIER LPAREN] which should not be there in case of optional braces (an
	 * example for that are untyped lambdas in Java).
	 */
	protected void retrieveMethodCalls(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		// Any identifier directly followed by `(` is recorded as a call.
		List<Integer> callIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.LPAREN);
		for (int callIndex : callIndices) {
			// Argument tokens lie between the `(` at callIndex + 1 and its matching `)`.
			List<IToken> parameters = TokenStreamUtils.tokensBetweenWithNesting(tokens, callIndex + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			int methodCallArity = 0;
			if (parameters.size() > 0) {
				// Only top-level commas split arguments. Commas inside nested `()`, `[]`, `{}` or
				// `<>` do not, so `f(a, g(b, c))` has arity 2.
				methodCallArity = TokenStreamUtils.splitWithNesting(parameters, ETokenType.COMMA,
						Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT),
						Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT))
						.size();
			}
			calledMethods.add(tokens.get(callIndex).getText(), methodCallArity);
		}
	}

	/**
	 * Retrieves method references (e.g. method references via "::" in Java) from the
	 * given token stream.
	 */
	protected abstract void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods);

	/**
	 * Decides whether the given method is called with one of the given arities.
	 * Handles methods with variable length argument list (varargs).
	 */
	private boolean isCalled(ShallowEntity method, Set<Integer> callArities) {
		PairList<Integer, Boolean> methodCallArities = getMethodCallArities(languageFeatureParser.getSplitParameterTokens(method));
		// A recorded arity of -1 matches a method of any arity.
		return (callArities.contains(-1) || !Collections.disjoint(methodCallArities.getFirstList(), callArities)
				|| isCalledWithHigherArityAndHasVariableLengthArgumentList(methodCallArities, callArities));
	}

	/**
	 * Returns a {@link PairList} containing the arity of the method as first
	 * element and a {@link Boolean} representing if the method contains a
	 * variable length argument list as the second element.
	 */
	protected PairList<Integer, Boolean> getMethodCallArities(List<List<IToken>> parameterTokens) {
		PairList<Integer, Boolean> result = new PairList<>();
		// A varargs parameter is not counted. For `f(int a, String... b)` the arity is 1 with the
		// varargs flag set, so any call with one or more arguments counts.
		int methodCallArity = parameterTokens.size();
		boolean variableLengthArguments = parameterTokens.stream()
				.anyMatch(tokens -> (languageFeatureParser.hasVariableLengthArgumentList(tokens)));
		if (variableLengthArguments) {
			methodCallArity -= 1;
		}
		result.add(methodCallArity, variableLengthArguments);
		return result;
	}

	/**
	 * Returns true if a called method contains a variable length argument list and
	 * was called with an equal/higher parameter count
	 */
	private static boolean isCalledWithHigherArityAndHasVariableLengthArgumentList(
			PairList<Integer, Boolean> methodCallArities, Set<Integer> callArities) {
		return methodCallArities.stream().anyMatch(
				pair -> pair.getSecond() && containsValueHigherOrEqualThan(callArities, pair.getFirst()));
	}

	/**
	 * Returns true if a Set with Integer values contains an element higher or equal
	 * than the comparison value
	 */
	private static boolean containsValueHigherOrEqualThan(Set<Integer> values, int comparisonValue) {
		// Uses `>=` so that a call that passes no varargs values still counts.
		return values.stream().anyMatch(value -> value >= comparisonValue);
	}

	/**
	 * Returns whether the given method is not excluded from the analysis via
	 * {@link #getExcludedMethods()}.
	 */
	protected boolean isMethodIncluded(ShallowEntity method) {
		// A method is excluded only if both its name and its parameter count match an entry. That
		// count comes from the parameter name tokens, not from the arity computed above.
		Set<Integer> parameterCounts = getExcludedMethods().getCollection(method.getName());
		return parameterCounts == null
				|| !parameterCounts.contains(ShallowParsingUtils.extractParameterNameTokens(method).size());
	}

	/**
	 * Subclasses can override this method to exclude methods from the analysis. The
	 * map should map from method name to set of argument counts of those methods to
	 * ignore.
	 */
	protected SetMap<String, Integer> getExcludedMethods() {
		// By default nothing is excluded.
		return new SetMap<>();
	}
}
