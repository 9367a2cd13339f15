/*
 * Reports each function defined directly inside another function; the base class creates the
 * findings and takes the message from `getFindingMessage`.
 */
package eu.galriro.check.python;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Private functions should be defined on the module level.
 *
 */
@Check(name = "Do not nest function definitions", description = "Function definitions should not be nested where top-level private functions can be used.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotNestFunctDefsCheck extends EntityFindingCheckBase {

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The selection only returns METHOD entities whose parent is a METHOD, so the parent
		// exists here; for example, the message reads "Function `inner` nested in `outer`".
		return String.format("Function `%s` nested in `%s`", entity.getName(), entity.getParent().getName());
	}

	@Override
	protected String getXPathSelectionString() {
		// Matches only direct nesting: a function inside a class inside a function sits under
		// TYPE, not METHOD, so it is not selected.
		return "//METHOD/METHOD";
	}
}
