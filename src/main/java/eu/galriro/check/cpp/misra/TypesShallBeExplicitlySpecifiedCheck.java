package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * <p>
 * Check implementation for MISRA rule: 8.1 (required) Types shall be explicitly
 * specified.
 * </p>
 *
 */
@Check(name = "Avoid usage of implicit int", description = "In C type declarations, it it possible to omit the type (implicit type is `int` then). To improve readability, this implicit typing should be avoided.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
@CheckRuleset(ruleId = "8.1", ruleset = ERuleset.MISRA)
public class TypesShallBeExplicitlySpecifiedCheck extends CheckImplementationBase {

	/**
	 * Group in the syntax tree which contains the return type of a type definition.
	 */
	private static final int TYPEDEF_RETURN_TYPE_GROUP = 0;

	/**
	 * The group number to extract the parameters from a typedef
	 */
	private static final int TYPEDEF_PARAMETERS_GROUP = 1;

	/**
	 * The token pattern for a typedef
	 */
	private static final TokenPattern TYPEDEF_PATTERN = new TokenPattern()
			.skipNested(ETokenType.TYPEDEF, ETokenType.LPAREN, false).group(TYPEDEF_RETURN_TYPE_GROUP)
			// matches the identifier within the parentheses of a function typedef
			// (e.g., (*myStruct))
			.sequence(ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN)
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).group(TYPEDEF_PARAMETERS_GROUP);

	/**
	 * Group number to extract the variable's name from a variable definition
	 */
	private static final int VARIABLE_NAME_GROUP = 0;

	// Matches only at the start of a statement: optional primitive type keywords, then an
	// identifier followed by `=`. A statement like `x = 5;` yields the name `x` in the group.
	private static final TokenPattern SIMPLE_ASSIGNMENT_PATTERN = new TokenPattern().beginningOfStream()
			.repeated(CppLanguageFeatureParser.PRIMITIVE_TYPE_TOKENS) // Read all tokens that are primitive
																		// types (e.g. unsigned, etc. )
			// group - select only the name of the variable that is matched
			.sequence(ETokenType.IDENTIFIER).group(VARIABLE_NAME_GROUP).sequence(ETokenType.EQ);

	@Override
	public void execute() throws CheckException {
		
		// TODO: This check is not implemented for C++.
		if (isCpp())
			return;

		// Each step reports on its own; one entity can get findings from more than one step.
		checkAttributes();
		checkConstructors();
		checkFunctionDeclarations();
		checkTypdefs();
		checkSimpleStatements();
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		// Entities and type lookup are both computed on the preprocessed, filtered view, so macros
		// are already expanded when types are inspected.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void checkSimpleStatements() throws CheckException {
		for (ShallowEntity shallowEntity : select(createSelectionPattern(EShallowEntityType.STATEMENT, "simple statement"))) {
			ScopedTypeLookup typeLookup = context.getTypeResolution(getCodeViewOption()).getTypeLookup(shallowEntity);
			TokenPatternMatch match = SIMPLE_ASSIGNMENT_PATTERN.findFirstMatch(shallowEntity.ownStartTokens());
			
			if(match != null && match.hasGroup(VARIABLE_NAME_GROUP)) {
				// An assignment to a name the type lookup does not know is treated as a
				// declaration whose type was left out.
				TypedVariable typedVariable = typeLookup.getTypeInfo(match.groupString(VARIABLE_NAME_GROUP));
				if(typedVariable == null)
					createFinding("Type specification missing: Missing declaration type for `" + shallowEntity.getName() + "`", shallowEntity);
			}
		}
	}

	private void checkTypdefs() throws CheckException {
		for (ShallowEntity typeEntity : select(createSelectionPattern(EShallowEntityType.TYPE, "typedef"))) {
			TokenPatternMatch match = TYPEDEF_PATTERN.findFirstMatch(typeEntity.ownStartTokens());
			// Once the return type is reported missing, the parameters of the same typedef are
			// skipped, so a typedef gets at most one finding.
			if (checkTypedefReturnType(typeEntity, match))
				continue;

			checkTypedefParameters(typeEntity, match);
		}
	}

	private void checkTypedefParameters(ShallowEntity typeEntity, TokenPatternMatch match) throws CheckException {
		if (match == null || !match.hasGroup(TYPEDEF_PARAMETERS_GROUP))
			return;

		List<IToken> tokens = match.groupTokens(TYPEDEF_PARAMETERS_GROUP);
		// The group still holds the surrounding parentheses of the parameter list; they are
		// stripped before the list is split at commas.
		tokens = TokenStreamUtils.removeAtFront(tokens, ETokenType.LPAREN);
		tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.RPAREN);

		checkParameterTypes(typeEntity, LanguageFeatureParser.CPP.splitVariableTokens(tokens));
	}

	private boolean checkTypedefReturnType(ShallowEntity typeEntity, TokenPatternMatch match) throws CheckException {
		if (match == null || !match.hasGroup(TYPEDEF_RETURN_TYPE_GROUP))
			return false;

		List<IToken> tokens = match.groupTokens(TYPEDEF_RETURN_TYPE_GROUP);
		tokens = TokenStreamUtils.removeAtFront(tokens, ETokenType.TYPEDEF);
		// The group runs from `typedef` up to the `(` of `(*name)`, so what is left after removing
		// both is the return type. `typedef (*f)(int);` leaves nothing and is reported.
		tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.LPAREN);

		if (tokens.isEmpty()) {
			createFinding("Type specification missing: Missing return type for typedef `" + typeEntity.getName() + "`",
					typeEntity);
			return true;
		}

		return false;
	}

	private void checkFunctionDeclarations() throws CheckException {
		for (ShallowEntity methodEntity : select(createSelectionPattern(EShallowEntityType.METHOD, "function declaration"))) {
			List<List<IToken>> tokenList = LanguageFeatureParser.CPP.getSplitParameterTokens(methodEntity);
			checkParameterTypes(methodEntity, tokenList);
		}
	}

	private void checkParameterTypes(ShallowEntity entity, List<List<IToken>> tokenList) throws CheckException {
		for (List<IToken> tokens : tokenList) {
			// A lone `void` or `...` is a complete parameter list entry with no separate type to
			// check.
			if (isVoidOrEllipsis(tokens))
				continue;

			// Stops at the first parameter without a type, so a function gets at most one
			// parameter finding.
			if (checkType(tokens, "Type specification missing: Missing parameter type for `" + entity.getName() + "`",
					entity))
				break;
		}
	}

	private void checkConstructors() throws CheckException {
		for (ShallowEntity methodEntity : select(
				createSelectionPattern(EShallowEntityType.METHOD, "constructor declaration", "constructor"))) {
			// Entities the C++ parser recognises as methods are skipped; only a C "constructor"
			// shape, a function without a return type, is reported.
			if (CppLanguageFeatureParser.isCppMethod(methodEntity))
				continue;

			createFinding("Type specification missing: Missing return type for `" + methodEntity.getName() + "`",
					methodEntity);
		}
	}

	private void checkAttributes() throws CheckException {
		for (ShallowEntity attributeEntity : select(createSelectionPattern(EShallowEntityType.ATTRIBUTE, "global variable", "attribute"))) {
			// Only the tokens before `=` are inspected, so identifiers in the initializer cannot
			// be mistaken for a type.
			List<IToken> tokens = removeAssignmentRHS(attributeEntity);
			// variables directly after struct are not regarded by the implicit int check.
			if(isAfterStruct(attributeEntity)) {
				continue;
			}
			checkType(tokens,
					"Type specification missing: Missing declaration type for `" + attributeEntity.getName() + "`",
					attributeEntity);
		}
	}


	/**
	 * Returns true if the entity is declared directly after a struct declaration (e.g. `enum Type {enum1 = 1} t1;`)
	 * 
	 * @param entity to be checked.
	 * @return true if the entity directly follows a struct declaration.
	 */
	private static boolean isAfterStruct(ShallowEntity entity) {
		// Returns false when there is no previous entity, e.g. the first declaration of a file.
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		if(previousEntity == null) {
			return false;
		}
		
		return previousEntity.getSubtype().equals("struct");
	}


	private static List<IToken> removeAssignmentRHS(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int equalsOffset = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		// Without an `=`, all own start tokens are returned unchanged.
		if (equalsOffset != -1)
			tokens = tokens.subList(0, equalsOffset);

		return tokens;
	}

	/**
	 * Creates a finding if the given tokens lack an explicit specification of a
	 * type.
	 *
	 * @param typeTokens the tokens have to contain the type specification for a
	 *                   parameter or return type.
	 *
	 * @param message    the message of the finding if no type was found.
	 * @return true if no type specification was found.
	 */
	private boolean checkType(List<IToken> typeTokens, String message, ShallowEntity entity) throws CheckException {
		// Only the type part of the (modifiers, type) pair matters; a null type means no type
		// token was recognised among the tokens.
		String type = LanguageFeatureParser.CPP.getModifiersAndTypeFromTokens(typeTokens).getSecond();

		if (type == null) {
			createFinding(message, entity);
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the parameter is {@code void} or {@code ...}
	 */
	private static boolean isVoidOrEllipsis(List<IToken> parameter) {
		// Only a single-token parameter can qualify; `void *p` has more tokens and is checked
		// normally.
		if (parameter.size() == 1) {
			ETokenType type = parameter.get(0).getType();
			return type == ETokenType.VOID || type == ETokenType.ELLIPSIS;
		}

		return false;
	}
}
