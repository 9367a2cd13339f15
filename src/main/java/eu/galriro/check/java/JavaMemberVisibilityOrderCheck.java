package eu.galriro.check.java;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/** Checks that the order of the member visibilities is correct. In this case
 * the order is defined as public, protected, package and then private. */
@Check(name = JavaMemberVisibilityOrderCheck.CHECK_NAME,
		description = JavaMemberVisibilityOrderCheck.CHECK_DESC,
		groupName = "Bad practice",
		languages = ELanguage.JAVA,
		defaultEnablement = EFindingEnablement.OFF,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	/** Name of this check. */
	public static final String CHECK_NAME = "Ordering of members by visibility (Java)";
	/** Description of this check. */
	public static final String CHECK_DESC = "In every class, the order of the access modifier should be as follows: "
			+ "public, protected, package, private.";

	/** {@inheritDoc} */
	@Override
	protected List<ETokenType> getOderedModifier() {
		// Order matters: an entry's index in this list is its expected rank, so public must come
		// before private.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PACKAGE, ETokenType.PRIVATE);
	}

	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		ETokenType accessModifier = super.getAccessModifierFromMember(member);
		// Null means no access keyword was found; mapping it to PACKAGE keeps such members
		// comparable in the order list.
		if (accessModifier == null) {
			// Members without an explicit access modifier have package
			// visibility.
			return ETokenType.PACKAGE;
		}
		return accessModifier;
	}

}
