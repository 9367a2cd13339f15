/*
 * Flags functions whose header tokens contain the inline keyword but not static. The framework
 * hands each entity matched by the path string /METHOD to processEntity, which scans only that
 * entity's own start tokens, so tokens inside the body play no part.
 */
package eu.galriro.check.cpp.misra;

import static eu.galriro.check.framework.scanner.ETokenType.INLINE;
import static eu.galriro.check.framework.scanner.ETokenType.STATIC;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Checks that inline functions are also declared static.
 */
@Check(name = "Inline functions should be declared with the static storage-class modifier", 
description = "To prevent undefined behavior, the static storage-class specifier should be used when "
+ "declaring inline functions: If there exists at program scope a defintion with external linkage of an inline "
+ "function, as well as an inline definition inside the compilation unit, it is undefined which one will used. "
+ "C++ compilers don't allow this, so this check should be enabled only on C.", 
groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, 
languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "8.10", ruleset = ERuleset.MISRA)
public class InlineFunctionsStaticCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only METHOD entities matched by this path string reach processEntity.
		return "/METHOD";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity methodEntity) throws CheckException {
		// Both tests scan the whole header token list, so keyword order does not matter: static
		// inline int f() and inline static int f() both pass.
		boolean hasStaticStorageClassSpecifier = 
				TokenStreamUtils.contains(methodEntity.ownStartTokens(), STATIC);
		boolean isInline = 
				TokenStreamUtils.contains(methodEntity.ownStartTokens(), INLINE);
		
		// Example: inline int f() gives isInline true and static false, so one finding results;
		// static int f() gives isInline false, so there is no finding.
		if (isInline && !hasStaticStorageClassSpecifier) {
			createFinding("`" + methodEntity.getName() + "` is declared inline, but not static", methodEntity);
		}
	}
}
