/*
 * Implements MISRA Dir 4.3 by selecting every inline assembler call or block and reporting it
 * unless it sits directly in a module, is its parent's only child, or comes from a macro. A
 * finding spans the assembler entity's start and end lines.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

@CheckRuleset(ruleId = "Dir 4.3", ruleset = ERuleset.MISRA)
@Check(
		groupName = "Bad practice",
		name = "Assembler encapsulation",
		description = "Isolation and encapsulation of assembly language is expected. Therefore, Assembler should be directly enclosed by a (inline) method or capsulated as macro or as extern assembly function.",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class EncapsulatedAssemblerCheck extends EntityCheckBase {

	protected String getXPathSelectionString() {
		return "//*[subtype('inline assembler call')|subtype('inline assembler block')]";
	}

	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Any parent other than a module, for example a method body, counts as being inside a
		// method.
		boolean isInMethod = entity.getParent().getType() != EShallowEntityType.MODULE;
		boolean isAlone = entity.getParent().getChildren().size() == 1;
		// A start-token list of length zero or one is treated like macro origin. Otherwise the
		// first token's origin id is compared with the macro marker.
		boolean hasMacroAsOrigin = entity.ownStartTokens().size() <= 1
				|| entity.ownStartTokens().get(0).getOriginId().equals("##macro##");
		// For example, a body holding `x = 1;` and an assembler call has two children and gets a
		// finding, while a body holding only the assembler call does not.
		if (isInMethod && !isAlone && !hasMacroAsOrigin) {
			createFinding("Isolation and encapsulation of assembly language is expected", entity.getStartLine(),
					entity.getEndLine());
		}
	}
}
