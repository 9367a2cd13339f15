/*
 * Reports virtual methods declared directly in public sealed C# types. It supplies a selector and
 * a fixed message to the entity-finding base class.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Sealed types with virtual methods
 */
@Check(name = "Do not declare virtual members in sealed types", description = "A public type is sealed "
		+ "and declares a method that is both virtual (Over-ridable in Visual Basic) and not final. "
		+ "This rule does not report violations for delegate types, which must follow this pattern.", groupName = "Bad practice", languages = ELanguage.CS, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotDeclareVirtualMembersInSealedTypesCheck extends EntityFindingCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Only entities of subtype method qualify, and a method that is also marked sealed is
		// excluded. A type is searched only if it carries both public and sealed.
		return "//TYPE[modifiers('public','sealed')]/METHOD[subtype('method') and modifiers('virtual') and not(modifiers('sealed'))]";
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "A `sealed` type should not have `virtual` members";
	}
}
