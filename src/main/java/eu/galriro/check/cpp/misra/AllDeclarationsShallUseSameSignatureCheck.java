/*
 * Reports C++ functions whose parameter list does not match the other recorded declarations of the
 * same name. For each method entity, it looks up declarations collected by
 * CppMethodDeclarationsExtractorPhase under the entity's name and drops the entity itself. It then
 * splits them by whether their parameter count matches. A count mismatch yields one finding on the
 * entity's signature. For matching counts, each parameter position is compared by name and by
 * normalised type, with one sibling finding per differing position and aspect.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks if all declarations of a function have the same name and type of
 * parameter.
 */
@Check(name = "All declarations should have the same function signature", description = "The signature of the "
		+ "implementation must be equal to the signature of the prototype declaration. The parameter names and types "
		+ "must be equal. Identical typedefs are not considered equal in the signature-equality check. "
		+ "Due to method overloading this check will result in many false positives for C++.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, phases = CppMethodDeclarationsExtractorPhase.class)
@CheckRuleset(ruleId = "8.3", ruleset = ERuleset.MISRA)
public class AllDeclarationsShallUseSameSignatureCheck extends EntityCheckBase {

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration> declarations = getDifferentDeclarationsFrom(entity);
		// Stops when the lookup yields null or when CppLanguageFeatureParser.isCppMethod accepts
		// the entity, so only the remaining functions are compared.
		if (declarations == null || CppLanguageFeatureParser.isCppMethod(entity)) {
			return;
		}
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);
		// Key true holds declarations whose parameter count differs from the entity's and key
		// false those with the same count; partitioningBy always supplies both keys, so neither
		// get below returns null.
		Map<Boolean, List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration>> hasDifferentNumberOfParameters = declarations
				.stream()
				.collect(Collectors.partitioningBy(declaration -> declaration.getParameters().size() != parameters
						.size()));
		processDeclarationsWithDifferentNumberOfParameters(entity, hasDifferentNumberOfParameters.get(true));
		// Only same-count declarations reach the per-position checks, so
		// declaration.getParameters().get(i) stays in range for every i.
		for (int i = 0; i < parameters.size(); i++) {
			List<IToken> implementationParameter = parameters.get(i);
			processDeclarationsWithDifferentParameterName(i, implementationParameter,
					hasDifferentNumberOfParameters.get(false));
			processDeclarationsWithDifferentParameterType(i, implementationParameter,
					hasDifferentNumberOfParameters.get(false));
		}
	}

	/** Retrieve all declarations, which are different from entity */
	private List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration> getDifferentDeclarationsFrom(
			ShallowEntity entity) {
		// Identity is decided by the offset of the first own start token, so the entity's own
		// recorded declaration is removed even though it shares the name.
		Predicate<CppMethodDeclarationsExtractorPhase.FunctionDeclaration> isDifferentFromEntity = declaration -> entity.ownStartTokens()
				.get(0).getOffset() != declaration.getAdditionalInformation().ownStartTokens().get(0).getOffset();
		// The inverted phase result maps a function name to all declarations recorded for it.
		Function<String, List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration>> declarationToUniformPaths = context
				.accessPhaseInvertedResult(CppMethodDeclarationsExtractorPhase.class);
		return CollectionUtils.filter(declarationToUniformPaths.apply(entity.getName()),
				isDifferentFromEntity);
	}

	private void processDeclarationsWithDifferentNumberOfParameters(ShallowEntity mainDeclaration, List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration> declarationsWithDifferentNumberOfParameters) {
		// All count mismatches for this entity are reported together as a single finding, with
		// each mismatching declaration attached as a sibling location.
		if (declarationsWithDifferentNumberOfParameters.size() > 0) {
			String message = "Parameter count differs from other declaration(s)";
			context.createFindingForSiblings(message,
					extractSignatureLocationFrom(mainDeclaration),
					CollectionUtils.map(declarationsWithDifferentNumberOfParameters,
							CppMethodDeclarationsExtractorPhase.FunctionDeclaration::getLocation));
		}
	}

	private void processDeclarationsWithDifferentParameterName(int parameterIndex, List<IToken> mainParameter,
			List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration> declarations) throws CheckException {
		// The name token comes from the entity's parameter at this index and is compared by token
		// type and text against the same position in each declaration.
		IToken implementationParameterName = LanguageFeatureParser.CPP.getVariableNameFromTokens(mainParameter);
		List<CheckTextRegionLocation> siblingLocations = new ArrayList<>();
		for (CppMethodDeclarationsExtractorPhase.FunctionDeclaration declaration : declarations) {
			List<IToken> declarationParameter = declaration.getParameters().get(parameterIndex);
			IToken declarationParameterName = LanguageFeatureParser.CPP.getVariableNameFromTokens(declarationParameter);
			if (!TokenUtils.isEqualTypeAndText(implementationParameterName,
					declarationParameterName)) {
				siblingLocations.add(CppMethodDeclarationsExtractorPhase.getLocationOfParameter(context.getUniformPath(),
						declarationParameter));
			}
		}
		if (siblingLocations.size() > 0) {
			// If no name token was found, the message shows a fixed placeholder instead of failing
			// on a null token.
			String message = "Parameter name "
				+ "``" + getTextOrUndefined(implementationParameterName) + "" + "`` differs from other declaration(s)";
			context.createFindingForSiblings(message,
					CppMethodDeclarationsExtractorPhase.getLocationOfParameter(context.getUniformPath(),
							mainParameter),
					siblingLocations);
		}
	}

	private void processDeclarationsWithDifferentParameterType(int parameterIndex, List<IToken> mainParameter,
			List<CppMethodDeclarationsExtractorPhase.FunctionDeclaration> declarations) throws CheckException {
		// The parameter is reassigned to its type-only tokens, so both the reported location and
		// the message text cover the type without the name.
		mainParameter = removeNameIfPresent(mainParameter);
		List<CheckTextRegionLocation> siblingLocations = new ArrayList<>();
		for (CppMethodDeclarationsExtractorPhase.FunctionDeclaration declaration : declarations) {
			List<IToken> declarationParameter = removeNameIfPresent(declaration.getParameters().get(parameterIndex));
			// Both sides are normalised on every iteration; for example "unsigned long int"
			// becomes [long, unsigned] and "long unsigned" also becomes [long, unsigned], so the
			// two count as equal.
			if (!removeRedundantTokensAndSort(mainParameter).equals(removeRedundantTokensAndSort(declarationParameter))) {
				siblingLocations.add(CppMethodDeclarationsExtractorPhase.getLocationOfParameter(context.getUniformPath(),
						declarationParameter));
			}
		}
		if (siblingLocations.size() > 0) {
			String message = "Parameter type ``" + TokenStreamTextUtils.concatTokenTexts(mainParameter, " ") + "`` differs from other declaration(s)";
			context.createFindingForSiblings(message,
					CppMethodDeclarationsExtractorPhase.getLocationOfParameter(context.getUniformPath(),
							mainParameter),
					siblingLocations);
		}
	}

	// Builds a region that starts at the entity's start and ends at the offset of its last own
	// start token, with the end line set one past that token's line.
	private CheckTextRegionLocation extractSignatureLocationFrom(ShallowEntity methodDeclaration) {
		List<IToken> declarationTokens = methodDeclaration.ownStartTokens();
		int endOffset = declarationTokens.get(declarationTokens.size() - 1).getOffset();
		int endLine = declarationTokens.get(declarationTokens.size() - 1).getLineNumber() + 1;
		return new CheckTextRegionLocation(context.getUniformPath(), methodDeclaration.getStartOffset(), endOffset,
				methodDeclaration.getStartLine(), endLine);
	}

	private static List<IToken> removeNameIfPresent(List<IToken> parameters) {
		// A single-token parameter is kept whole because that token may be the type itself (for
		// example "int" or a typedef name); only longer lists lose trailing identifiers.
		if (parameters.size() > 1) {
			return TokenStreamUtils.removeAtEnd(parameters, ETokenType.IDENTIFIER);
		}
		return parameters;
	}

	private static String getTextOrUndefined(IToken token) {
		if(token == null) {
			return "<undefined>";
		}
		return token.getText();
	}

	// Sorting makes token order irrelevant, so "const char" and "char const" compare equal.
	private static List<String> removeRedundantTokensAndSort(List<IToken> list) {
		List<String> tokenTexts = TokenStreamTextUtils.getTokenTexts(list);
		Collections.sort(tokenTexts);
		// When short, int or long is present and char is absent, one "int" and one "signed" are
		// dropped, so "signed int", "int" and "signed short int" vs "short" match; List.remove
		// drops only the first occurrence, so "long long int" becomes [long, long].
		if (!tokenTexts.contains("char") && (tokenTexts.contains("short") || tokenTexts.contains("int") || tokenTexts.contains("long"))) {
			tokenTexts.remove("int");
			tokenTexts.remove("signed");
		}
		return tokenTexts;
	}
}
