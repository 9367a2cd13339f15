/*
 * Configures the member-visibility-order check for C#. The base class compares the members of each
 * type against the modifier order returned here. The access-modifier lookup is adjusted so that
 * members without an explicit modifier still get a position in that order.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/**
 * Ordering of members by visibility
 * 
 */
@Check(name = CsMemberVisibilityOrderCheck.CHECK_NAME, description = CsMemberVisibilityOrderCheck.CHECK_DESC, groupName = "Bad practice", languages = ELanguage.CS, defaultEnablement = EFindingEnablement.OFF, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })

public class CsMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	/** name of check */
	public static final String CHECK_NAME = "Ordering of members by visibility (C#)";
	/** description of check */
	public static final String CHECK_DESC = "In every class, the order of the access modifier should be as follows: "
			+ "public, protected, internal, private.";

	@Override
	protected List<ETokenType> getOderedModifier() {
		// List position gives the expected rank: public comes first and private last.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.PRIVATE);
	}

	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		ETokenType type = super.getAccessModifierFromMember(member);
		// A C# member without an access modifier defaults to private. A member such as int count;
		// therefore ranks with the private members instead of yielding null.
		if (type == null) {
			return ETokenType.PRIVATE;
		}
		return type;
	}
}
