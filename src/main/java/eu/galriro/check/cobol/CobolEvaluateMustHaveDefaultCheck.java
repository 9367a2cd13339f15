/*
 * Gives EntityFindingCheckBase an XPath that selects EVALUATE entities without an OTHER case, and
 * a fixed finding message.
 */
package eu.galriro.check.cobol;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Check which creates a finding at EVALUATE statements without an OTHER case.
 */
@Check(name = "EVALUATE/WHEN without OTHER",
languages = { ELanguage.COBOL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "`EVALUATE`/`WHEN` statements must have an `OTHER` case.")
public class CobolEvaluateMustHaveDefaultCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Because node() is tested one step below the evaluate entity, only a direct WHEN child
		// named "other" counts; a deeper nested one does not.
		return "//*[subtype('evaluate') and not(node()[subtype('when') and name-matches('other')])]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "`EVALUATE`/`WHEN` statements should have `OTHER` case";
	}

}
