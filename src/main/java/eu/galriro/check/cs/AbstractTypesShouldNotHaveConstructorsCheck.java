/*
 * Reports public constructors declared directly inside public abstract C# types. It supplies an
 * XPath selector and a fixed message to EntityFindingCheckBase, which uses them to report every
 * match.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Abstract types should not have constructors
 */
@Check(name = "Abstract types should not have constructors", description = "Constructors on abstract types can be "
		+ "called only by derived types. Because public constructors create instances "
		+ "of a type, and you cannot create instances of an abstract type. An "
		+ "abstract type that has a public constructor is incorrectly designed.", groupName = "Bad practice", languages = ELanguage.CS, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AbstractTypesShouldNotHaveConstructorsCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// A type must carry both public and abstract to be searched. The single / step keeps only
		// constructors that are direct children of that type. A protected constructor is not
		// selected, and neither is a public constructor in a non-public abstract type.
		return "//TYPE[modifiers('public', 'abstract')]/METHOD[subtype('constructor') and modifiers('public')]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "An `abstract` type should not have a `public` constructor";
	}

}
