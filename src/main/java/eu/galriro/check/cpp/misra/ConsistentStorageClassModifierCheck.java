/*
 * Reports names whose declarations and definitions disagree on whether they are static. A map
 * records, for each name, the first entity seen and whether it had a static token; it is reset at
 * the start of each execute call, so state spans one run over all selected entities. Attributes
 * and function declarations go through declarator splitting so that every name in a comma list is
 * recorded. Function definitions are checked under their own name. Every later occurrence is
 * compared with the first one, and a mismatch produces a sibling finding covering both.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.Pair;

/**
 * <p>
 * If at its first declaration an object is declared with internal linkage (using the storage class modifier static),
 * this takes precedence over any later declarations with external linkage.
 * To avoid false assumptions, all declarations should specify the same linkage.
 */
@Check(name = "Consistent Storage Class Modifiers", description = "If at its first declaration "
		+ "an object is declared with internal linkage (using the storage class modifier `static`), "
		+ "this takes precedence over any later declarations with external linkage. "
		+ "To avoid false assumptions, all declarations should specify the same linkage.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP}, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "Rule 8.8", ruleset = ERuleset.MISRA)
public class ConsistentStorageClassModifierCheck extends EntityCheckBase {

	// Maps a name to its first entity and its static flag; entries are never overwritten, so every
	// later occurrence is compared against the first.
	private Map<String, Pair<ShallowEntity, Boolean>> nameToFirstOccurenceXLinkage;

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {
		// A fresh map before super.execute keeps names from an earlier execution from producing
		// findings in this one.
		nameToFirstOccurenceXLinkage = new HashMap<>();
		super.execute();
	}

	@Override
	protected String getXPathSelectionString() {
		// Only top-level attributes and methods are selected, so locals and class members never
		// enter the map.
		return "/ATTRIBUTE|/METHOD";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// check declaration
		if (entity.getType() == EShallowEntityType.ATTRIBUTE ||
				(entity.getType() == EShallowEntityType.METHOD && entity.getSubtype()
						.equals("function declaration"))) {
			processSimpleDeclaration(entity);

			// check definition
		} else if (entity.getSubtype().equals("function")) {
			processFunctionDefinition(entity);
		}
	}

	private void processFunctionDefinition(ShallowEntity entity) throws CheckException {
		checkConsistentLinkage(entity.getName(), specifyInternalLinkage(entity.ownStartTokens()), entity);
	}

	private static boolean specifyInternalLinkage(List<IToken> tokens) {
		// Linkage is reduced to a boolean: true if a static token appears anywhere in the given
		// tokens, false otherwise, with extern treated like no modifier.
		return TokenStreamUtils.contains(tokens, ETokenType.STATIC);
	}

	private void processSimpleDeclaration(ShallowEntity entity) throws CheckException {
		// Commas inside parentheses or braces do not split, so "static int a = f(1, 2), b;" yields
		// two parts, the first ending with the initializer of a and the second holding b.
		List<List<IToken>> initializerDeclaratorList = TokenStreamUtils.splitWithNesting(entity.ownStartTokens(),
				ETokenType.COMMA, Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
				Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE));
		// first element of the split is the declaration specifier sequence
		List<IToken> declaratorSpecifierSequence = initializerDeclaratorList.get(0);
		// The static flag found in the first part applies to every declarator in the list, so b in
		// the example above is recorded as internal too.
		boolean internalLinkage = specifyInternalLinkage(declaratorSpecifierSequence);
		// The first declarator is checked under the entity's own name rather than a token from the
		// split.
		checkConsistentLinkage(entity.getName(), internalLinkage, entity);
		for (List<IToken> iTokenList : initializerDeclaratorList.subList(1, initializerDeclaratorList.size())) {
			// Later declarators take their name from their first identifier token, for example b
			// in "b;".
			String name = iTokenList.get(TokenStreamUtils.firstTokenOfType(iTokenList, ETokenType.IDENTIFIER))
					.getText();
			checkConsistentLinkage(name, internalLinkage, entity);
		}
	}

	private void checkConsistentLinkage(String name, boolean internalLinkage, ShallowEntity entity)
			throws CheckException {
		// Only the first occurrence is stored; a later occurrence with the same flag produces
		// nothing.
		if (nameToFirstOccurenceXLinkage.containsKey(name)) {
			Pair<ShallowEntity, Boolean> entityIsInternalPair = nameToFirstOccurenceXLinkage.get(name);
			// For "static int x;" followed by "int x;", the stored flag true differs from false,
			// so both entities are reported together.
			if (!entityIsInternalPair.getSecond().equals(internalLinkage)) {
				createFindingForSiblingEntities("`" + name + "` has conflicting linkage declarations",
						Arrays.asList(entityIsInternalPair.getFirst(), entity));
			}
		} else {
			nameToFirstOccurenceXLinkage.put(name, new Pair<>(entity, internalLinkage));
		}
	}
}
