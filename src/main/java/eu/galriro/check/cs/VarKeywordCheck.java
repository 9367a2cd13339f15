/*
 * Reports each C# statement whose tokens include `var`, using one fixed message, on top of a base
 * class that places the finding on the entity's first line.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds declarations that use the var keyword instead of an explicit expression
 * type.
 * 
 */
@Check(name = "Usage of the var keyword", description = "The usage of the `var` keyword is discouraged as it makes the code harder to unterstand.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class VarKeywordCheck extends EntityFirstLineFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// The selection works on statements only, so a `var` that occurs outside a statement
		// entity is never reported.
		return "//STATEMENT[tokens('var')]";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The message is fixed and names neither the variable nor the inferred type.
		return "The `var` keyword should not be used";
	}

}
