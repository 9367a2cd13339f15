/*
 * Adapts the C-like unused-private-method analysis to C#. The constructor fixes the C# feature
 * parser. The overrides add call sites found in interpolated strings and base initializers, skip
 * partial types, widen the accepted call arities for default and extension parameters, delegate
 * reference extraction to CsCheckUtils and exclude Main methods. The base class combines these
 * hooks when it decides which private methods are called.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.CLikeAvoidUnusedPrivateMethodsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Avoid unused private methods
 */
@Check(name = "Avoid unused private methods (C#)", description = "This rule is reported when a private method exists but is never called by any code path.", groupName = "Unused code", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CS, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsAvoidUnusedPrivateMethodsCheck extends CLikeAvoidUnusedPrivateMethodsCheckBase {

	/** Constructor. */
	public CsAvoidUnusedPrivateMethodsCheck() {
		super(LanguageFeatureParser.CS);
	}

	/**
	 * Retrieves additional tokens for unused methods.
	 */
	@Override
	protected List<List<IToken>> retrieveAdditionalTokensForMethodUseAnalysis() throws CheckException {
		// The tokens of each statement and attribute are searched for interpolated strings. Every
		// call found inside one is tokenized into its own token list, so calls written inside
		// interpolated strings also count as uses.
		List<List<IToken>> result = CollectionUtils
				.map(selectUnfilteredPreProcessed("//STATEMENT | //ATTRIBUTE"), ShallowEntity::includedTokens).stream()
				.flatMap(CsCheckUtils::extractInterpolatedCalls).flatMap(CsCheckUtils::tokenizeInterpolatedCalls)
				.collect(Collectors.toList());

		// add base initializer (: base(...)) calls for constructors
		result.addAll(CollectionUtils.map(selectUnfilteredPreProcessed("//METHOD[subtype('constructor')]"),
				LanguageFeatureParser.CS::getBaseCallParameterTokens));
		return result;
	}

	/** Returns a selector that ignores partial classes */
	@Override
	protected Optional<String> getTypeSelectorPredicate() {
		return Optional.of("not(modifiers('partial'))");
	}

	/**
	 * Adds arities for optional parameters (ie. parameters with default values) and
	 * reduces each arity by one if the first parameter is declared with 'this'.
	 */
	@Override
	protected PairList<Integer, Boolean> getMethodCallArities(List<List<IToken>> parameterTokens) {
		// Starts from the superclass arities, adds entries for defaulted parameters, and then
		// shifts every entry if the first parameter is an extension receiver.
		PairList<Integer, Boolean> callArities = super.getMethodCallArities(parameterTokens);
		addAritiesForOptionalParameters(parameterTokens, callArities);
		int parameterCount = parameterTokens.size();
		if (parameterCount > 0 && TokenStreamUtils.containsAll(parameterTokens.get(0), ETokenType.THIS)) {
			// The shift applies to all entries, including those added for defaults. For an
			// extension method with a this receiver, arities 3, 2 and 1 become 2, 1 and 0.
			callArities = callArities.map((i, b) -> i - 1, (i, b) -> b);
		}
		return callArities;
	}

	/** Adds optional parameters as separate arities to the list */
	private static void addAritiesForOptionalParameters(List<List<IToken>> parameterTokens,
			PairList<Integer, Boolean> arities) {
		// Starts from the first entry of the superclass result, so that result must not be empty.
		// Each parameter containing = (a default value) lowers the arity by one and adds a new
		// entry with the same variable-arity flag. For example, a first entry of 3 and two
		// defaulted parameters add the arities 2 and 1.
		int arity = arities.getFirst(0);
		boolean variableArity = arities.getSecond(0);
		for (List<IToken> tokensForOneParameter : parameterTokens) {
			if (TokenStreamUtils.contains(tokensForOneParameter, ETokenType.EQ)) {
				arity--;
				arities.add(arity, variableArity);
			}
		}
	}

	/** Retrieve method references */
	@Override
	protected void retrieveMethodReferences(List<IToken> tokens, SetMap<String, Integer> calledMethods) {
		CsCheckUtils.retrieveMethodReferences(tokens, calledMethods);
	}

	/**
	 * Also excludes main methods.
	 */
	@Override
	protected boolean isMethodIncluded(ShallowEntity method) {
		// Main is the entry point that the runtime calls, so it is never reported, even when it is
		// private and uncalled in the code.
		return !CsCheckUtils.isMainMethod(method) && super.isMethodIncluded(method);
	}

}
