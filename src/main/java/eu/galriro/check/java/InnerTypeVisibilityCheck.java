/*
 * Reports each public type declared inside another type. The base class selects entities by the
 * XPath string and attaches the message built from the entity's name.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Prevents public inner types
 */
@Check(name = "Inner type visibility",  description = ""
		+ "Inner types must have private or protected visibility. "
		+ "If the type must be public, move it to its own file.",
		groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class InnerTypeVisibilityCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// `/TYPE` anchors at a top-level type and `//TYPE` then reaches nested types at any depth.
		// A public top-level class is therefore not matched, but a public class inside an inner
		// class is.
		return "/TYPE//TYPE[modifiers('public')]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Inner type `" + entity.getName() + "` should not be public";
	}

}
