/*
 * Reports statement entities whose name matches `goto`, attaching one fixed message to each.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Check that finds any usage of the <code>goto</code> statement.
 */
@Check(name = "Usage of goto", description = "The usage of goto is discouraged as it leads to code that is hard to read.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.CPP,
		ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class GoToCheck extends EntityFirstLineFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {

		// Only statement entities are selected, and their entity name is matched against `goto`,
		// so the keyword is not searched inside other entity kinds.
		return "//STATEMENT[name-matches('goto')]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The same message is returned for every entity, whatever its label or target.
		return "Statement `goto` should not be used";
	}
}
