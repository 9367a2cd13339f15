/*
 * Reports non-void C++ functions that can finish without returning a value. Each method entity is
 * first filtered: declarations, virtual functions, the constructor, destructor, declaration and
 * lambda subtypes, and void return types are skipped. A function with no descendant return
 * statement gets one finding on its first line. Otherwise each return statement is inspected, and
 * a bare return is reported at that statement.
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
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check if every non-void function has a return statement if it doesn't have
 * virtual specifier.
 */
@Check(name = "Non-void function should return a value", description = "Non-void functions should return a value.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRuleset(ruleId = "17.4", ruleset = ERuleset.MISRA)
public class AllExitPathsReturnValueCheck extends EntityCheckBase {
	// Subtype strings compared against ShallowEntity.getSubtype(); entities of these kinds have no
	// body or are not expected to return a value, so they are never reported.
	private static final Set<String> SUBTYPES_TO_SKIP = CollectionUtils.asHashSet(
			"constructor",
			"constructor declaration",
			"destructor",
			"destructor declaration",
			"method declaration",
			"function declaration",
			"operator declaration",
			"lambda expression");

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected String getXPathSelectionString() {
		return "//" + EShallowEntityType.METHOD;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Declarations and virtual functions are excluded before the return-type test, which
		// matches the class note that functions with a virtual specifier are not checked.
		if (CppLanguageFeatureParser.isFunctionDeclaration(entity) ||
				CppLanguageFeatureParser.isVirtual(entity) ||
				SUBTYPES_TO_SKIP.contains(entity.getSubtype())) {
			return;
		}

		if (LanguageFeatureParser.CPP.hasVoidReturnType(entity)) {
			return;
		}

		// The selection covers all descendant statements whose name matches return, including
		// returns in nested blocks.
		List<ShallowEntity> returnStatements = select(entity,
				"descendant::" + EShallowEntityType.STATEMENT + "[name-matches('" + "return" + "')]");
		// With no return statement at all, the finding is placed on the function itself rather
		// than on any statement.
		if (CollectionUtils.isNullOrEmpty(returnStatements)) {
			createFindingForEntity(entity, entity);
			return;
		}

		for (ShallowEntity returnStatement : returnStatements) {
			checkReturnStatement(returnStatement, entity);
		}

	}

	private void createFindingForEntity(ShallowEntity functionEntity, ShallowEntity findingsEntity) throws CheckException {
		createFindingOnFirstLine(
				"Non-void function `" + functionEntity.getName() + "` should return a value"
				, findingsEntity);
	}

	private void checkReturnStatement(ShallowEntity returnStatement, ShallowEntity functionEntity) throws CheckException {
		// Return statements that have child entities are not examined further.
		if (returnStatement.hasChildren()) {
			return;
		}
		List<IToken> returnStartTokens = returnStatement.ownStartTokens();
		// The size test guards get(1); for "return;" the tokens are [return, ;], so a finding is
		// made, while for "return x;" the second token is x and nothing is reported.
		if (returnStartTokens.size() < 2 || returnStartTokens.get(1).getType() == ETokenType.SEMICOLON) {
			createFindingForEntity(functionEntity, returnStatement);
		}
	}
}
