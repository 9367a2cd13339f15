/*
 * Reports externally linked top-level functions and attributes for which no matching extern
 * declaration was recorded. Each selected entity is skipped if it is internally linked (static, or
 * a const object without extern) or if it is a member function defined outside its class.
 * Otherwise its name is looked up in the inverted result of CppExternDeclarationsExtractorPhase,
 * and an empty or null result produces a finding. Only the name is compared, not the declared
 * type.
 */
package eu.galriro.check.cpp.misra;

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
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * <p>
 * For external linked symbols there must be a declaration visible
 */
@Check(name = "A compatible declaration shall be visible with external linkage", description = "A compatible "
		+ "declaration shall be visible when an object or function with external linkage is defined. "
		+ "This allows the compiler to check the compatibility.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, phases = {
						CppExternDeclarationsExtractorPhase.class })
@CheckRuleset(ruleId = "8.4", ruleset = ERuleset.MISRA)
public class CompatibleDeclarationShallBeVisible extends EntityCheckBase {

	/** Check Description */
	protected static final String DESCRIPTION = "A compatible declaration shall be visible when an object or function "
			+ "with external linkage is defined. This allows the compiler to check the compatibility.";

	@Override
	protected String getXPathSelectionString() {
		// The single leading slash selects only top-level function definitions and attributes, so
		// nested entities such as locals or class members are not visited.
		return "/METHOD[subtype('function')]|/ATTRIBUTE";
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Internal linkage is tested first; the member-definition test only applies to METHOD
		// entities and returns false for attributes.
		if (isInternallyLinked(entity) || isClassMethodDefinition(entity)) {
			return;
		}

		// The inverted phase result maps an entity name to the extern declarations recorded for
		// it.
		Function<String, List<CppExternDeclarationsExtractorPhase.ExternDeclaration>> literalsToUniformPath = context
				.accessPhaseInvertedResult(CppExternDeclarationsExtractorPhase.class);
		List<CppExternDeclarationsExtractorPhase.ExternDeclaration> declarations = literalsToUniformPath
				.apply(entity.getName());

		if (CollectionUtils.isNullOrEmpty(declarations)) {
			createFinding("No compatible declaration is visible for `" + entity.getName() + "`", entity);
		}
	}

	/**
	 * Returns true if the given {@link ShallowEntity} is static, or const without
	 * extern, such that it is internally linked.
	 */
	private static boolean isInternallyLinked(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// A static token anywhere in the own start tokens makes the entity internal; for const
		// objects an explicit extern restores external linkage, as in "extern const int x".
		return TokenStreamUtils.contains(tokens, ETokenType.STATIC)
				|| (isConstObject(entity, tokens) && !TokenStreamUtils.contains(tokens, ETokenType.EXTERN));
	}

	/**
	 * Returns true if the given entity is an attribute whose object itself (not a pointee) is
	 * const qualified.
	 */
	private static boolean isConstObject(ShallowEntity entity, List<IToken> tokens) {
		// Functions never count as const objects here, so a const in a return type cannot make a
		// function internal.
		if (entity.getType() != EShallowEntityType.ATTRIBUTE) {
			return false;
		}
		boolean isConst = false;
		// Scanning stops at the first token whose text equals the entity name, so only qualifiers
		// before the name count.
		for (IToken token : tokens) {
			if (token.getText().equals(entity.getName())) {
				break;
			}
			// The last qualifier before the name wins: "const int * p" sets true at const and
			// resets at *, giving false, while "int * const p" ends true, giving a const object.
			if (token.getType() == ETokenType.CONST) {
				isConst = true;
			} else if (token.getType() == ETokenType.MULT || token.getType() == ETokenType.AND) {
				isConst = false;
			}
		}
		return isConst;
	}

	/**
	 * Detect member methods defined out of the class scope.
	 */
	private static boolean isClassMethodDefinition(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		List<IToken> entityStartTokens = entity.ownStartTokens();
		// Searches for the sequence scope operator, identifier, left parenthesis, as in "void
		// Foo::bar(" where the match starts at the scope token.
		List<Integer> methodDefinitionHeads = TokenStreamUtils.firstTokenOfTypeSequences(
				entityStartTokens,
				0,
				new ETokenType[] { ETokenType.SCOPE, ETokenType.IDENTIFIER, ETokenType.LPAREN });
		if (methodDefinitionHeads.isEmpty()) {
			return false;
		}
		// The identifier follows the scope token, so the match index plus one points at the
		// candidate method name; the size check guards this index.
		int methodNameTokenIndex = methodDefinitionHeads.get(0) + 1;
		// The definition counts as a member definition only when that identifier equals the
		// entity's name, as with bar in "Foo::bar(".
		return entityStartTokens.size() > methodNameTokenIndex
				&& entityStartTokens.get(methodNameTokenIndex).getText().equals(entity.getName());
	}

}
