package eu.galriro.check.cpp.misra;

import static eu.galriro.check.framework.scanner.ETokenType.ELLIPSIS;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.VOID;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks whether function types are in prototype form
 */
@Check(name = "Function types should be in prototype form", description = "All parameters in a function declaration should have a name.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "8.2", ruleset = ERuleset.MISRA)
public class FunctionsInPrototypeFormCheck extends CheckImplementationBase {
	
	/** Enables the check of functions without given parameters and a missing void keyword */
	@CheckOption(name = "Force to explicitly specify void for functions without parameters",
			description = "Enable this to check Misra conformance. In C a function with the following signature 'int foo()' " +
					"takes an unspecified number of arguments. To explicitly specify that the function takes no arguments " +
					"void should be used eg. 'int foo(void)'. In C++ this is not the case and enabling this check leads to false positives.")
	private boolean checkVoidForEmptyParameters = false;
	
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}
	
	/**
	 * Matches a typedef's "( * name )" and puts the parenthesised parameter list after it into
	 * group 0. For example, in "typedef int (*cb)(int, char *);" group 0 is "(int, char *)".
	 */
	private static final TokenPattern FUNCTION_POINTER_PATTERN = new TokenPattern()
			.sequence(LPAREN, MULT, IDENTIFIER, RPAREN)
			// Parameter list of the function pointer
			.skipNested(LPAREN, RPAREN, false).group(0);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Functions, declarations and function pointer declarations all go through the same split
		// parameter lists.
		for (ShallowEntity method : select(createSelectionPattern(EShallowEntityType.METHOD,
				"function", "function declaration", "function pointer declaration"))) {
			processMethods(method);
		}
		
		// For function pointers, we only get a TYPEDEF
		for (ShallowEntity typeDef : select(createSelectionPattern(EShallowEntityType.TYPE, "typedef"))) {
			processTypedefs(typeDef);
		}
	}

	/**
	 * Extracts the first function pointer from the typedef and checks the parameter definition.
	 */
	private void processTypedefs(ShallowEntity typeDef) throws CheckException {
		// Only the first function pointer in the typedef's own start tokens is checked. A typedef
		// without one produces no finding.
		TokenPatternMatch match = FUNCTION_POINTER_PATTERN.findFirstMatch(typeDef.ownStartTokens());
		if (match == null) {
			// Not a function pointer
			return;
		}
		// Strips only the outer parentheses of group 0 and keeps nested ones, so "(int, void
		// (*)(int))" becomes "int, void (*)(int)" before it is split into parameters.
		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(match.groupTokens(0), LPAREN, RPAREN);
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.splitVariableTokens(parameterTokens);
		processParameters(typeDef, parameters);
	}

	/**
	 * Reviews and analyzes a method for correct parameter definitions.
	 */
	private void processMethods(ShallowEntity methodEntity) throws CheckException {
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(methodEntity);
		processParameters(methodEntity, parameters);
	}

	/**
	 * Checks the tokens in a method or a function pointer to ensure all parameters have a name and keyword
	 * void is used if no parameters exist
	 */
	private void processParameters(ShallowEntity entity, List<List<IToken>> parameters) throws CheckException {
		// An empty list is reported only when the option is on. Otherwise the loop below has
		// nothing to check. Returning at once gives at most one finding per entity.
		if (parameters.isEmpty() && checkVoidForEmptyParameters) {
			createFinding("Not in prototype form, missing ``void`` in parameter list", 
					entity.ownStartTokens());
			return;
		}
		
		for (List<IToken> parameterTokens : parameters) {
			if (parameterTokens.isEmpty()) {
				continue;
			}
			
			ETokenType typeOfFirstToken = parameterTokens.get(0).getType();
			// A parameter that is only void, or an ellipsis, ends the check for the whole entity.
			// Parameters after it are not examined; those before it already were.
			if ((typeOfFirstToken == VOID && parameterTokens.size() == 1) || typeOfFirstToken == ELLIPSIS) {
				return;
			}
			String type = LanguageFeatureParser.CPP.getVariableTypeFromTokens(parameterTokens);
			IToken variableName = LanguageFeatureParser.CPP.getVariableNameFromTokens(parameterTokens);
			// A missing name or an empty type yields one finding for the whole entity and stops,
			// so an entity is never reported twice.
			if (variableName == null || StringUtils.isEmpty(type)) {
				createFinding("Not all parameter names are specified", 
						entity.ownStartTokens());
				return;
			}
		}
	}

}
