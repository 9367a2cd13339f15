/*
 * Reports each method whose name matches finalize. The base class selects methods by the XPath
 * string and attaches the fixed message from `getFindingMessage` to each one.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Raises a finding if a finalize() method gets overwritten
 */
@Check(name = "finalize() may not be overwritten", description = "The method finalize() may not be overwritten.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class FinalizeOverriddenCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Only the method name is tested here, not the parameter list or the enclosing class.
		return "//METHOD[name-matches('finalize')]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "The method `finalize()` should not be overwritten";
	}

}
